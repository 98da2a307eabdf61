/*
 * Push message provider service that, on start, looks up a socket provider protocol service by
 * name, loads an actor class by name and starts the actor. On stop it stops the actor before the
 * parent service. The class is loaded through a URLClassLoader over the jar files in the
 * xpush.home lib directory, or through the context class loader when no jar is found. Each actor
 * gets this service's logger and the inherited queues, and also the protocol service when the
 * lookup found one.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.api.EmbeddedMessageProviderActor;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedPushMessageProviderService extends
        DefaultPushMessageProviderService {
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Required: startService throws IllegalArgumentException when this is null.
     */
    protected ServiceName socketProviderProtocolName;
    protected SocketPushMessageProviderProtocolService providerProtocol;

    /**
     * Stays null when loading fails, so start and stop skip the actor.
     */
    private EmbeddedMessageProviderActor actor = null;
    private String embeddedMessageProviderActorClassName;

    public ServiceName getSocketProviderProtocolName() {
        return socketProviderProtocolName;
    }
    
    public void setSocketProviderProtocolName(
            ServiceName socketProviderProtocolName) {
        this.socketProviderProtocolName = socketProviderProtocolName;
    }
    
    public void setEmbeddedMessageProviderActorClassName(
        String embededMessageProviderActorClassName) {
        this.embeddedMessageProviderActorClassName = embededMessageProviderActorClassName; 
    }
    
    public String getEmbeddedMessageProviderActorClassName(){
        return this.embeddedMessageProviderActorClassName;
    }

    @Override
    public void startService() throws Exception {
        
        if (socketProviderProtocolName != null) {
            // The lookup can return null; the actor is then built without a protocol.
            providerProtocol = (SocketPushMessageProviderProtocolService) ServiceManagerFactory
                    .getServiceObject(socketProviderProtocolName);
        } else {
            throw new IllegalArgumentException(
                    "SocketProviderProtocolName must be specified.");
        }
        
        // The parent starts first, so if it throws, no actor is loaded.
        super.startService();
        
        try {
            if(providerProtocol == null){
                actor = getActorInstance();
            }else{
                actor = getActorInstance(providerProtocol);
            }
        } catch (RuntimeException e) {
            logger.error("EmbeddedPushMessageProviderService : exception occured.", e);
        } catch (Exception e){
            logger.warn("EmbeddedPushMessageProvider loading failed. e="+e);
        }
        if(actor != null){
            actor.start();
        }
    }
    
    @Override
    public void stopService() throws Exception {
        // The actor is halted before the parent service shuts down.
        if(actor != null){
            actor.stop();
        }
        super.stopService();
    }
    
    /**
     * Used when the protocol lookup returned null; it matches the other overload except that no
     * protocol is set.
     */
    private EmbeddedMessageProviderActor getActorInstance() throws Exception{
        if( embeddedMessageProviderActorClassName != null && embeddedMessageProviderActorClassName.length() > 0 ) {
            // Built from the xpush.home property and the platform separator, e.g. /opt/xp with '/'
            // gives /opt/xp/lib.
            String libraryPath = System.getProperty("xpush.home")+System.getProperty("file.separator")+"lib";
            File[] librarys = new File(libraryPath).listFiles(new FileFilter(){
                public boolean accept(File pathname) {
                    if(pathname.isDirectory()){ 
                        return false;
                    }else{
                        // indexOf > 0 accepts any file whose name contains ".jar" after at least
                        // one character, so "a.jar" and "a.jar.old" pass but a file named ".jar"
                        // does not.
                        if( pathname.getName().indexOf(".jar") > 0){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }
            });

            EmbeddedMessageProviderActor embeddedMessageProviderActor = null;
            // listFiles gives null for a missing or unreadable directory and an empty array when
            // no file matches; both cases fall back to the context class loader.
            if( librarys != null && librarys.length > 0 ) {
                URL urls[] = new URL[librarys.length];
                for(int i=0;i<librarys.length;i++){
                    urls[i] = librarys[i].toURL();
                }
                
                embeddedMessageProviderActor= newEmbeddedMessageProviderActor(urls, embeddedMessageProviderActorClassName);
            }else{
                embeddedMessageProviderActor = newEmbeddedMessageProviderActor(embeddedMessageProviderActorClassName);
            }
            embeddedMessageProviderActor.setLogger(logger);
            embeddedMessageProviderActor.setQueues(queues);
            
            return embeddedMessageProviderActor;
        } else {
            logger.warn("embeddedMessageProviderActorClassName for embeded message Provider is null");
            throw new Exception("Not Defined Actor Class");
        }
    }

    private EmbeddedMessageProviderActor getActorInstance(
            PublishProtocol providerProtocol) throws Exception {
        if (embeddedMessageProviderActorClassName != null && embeddedMessageProviderActorClassName.length() > 0) {
            String libraryPath = System.getProperty("xpush.home")
                    + System.getProperty("file.separator") + "lib";
            File[] librarys = new File(libraryPath)
                    .listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory()) {
                                return false;
                            } else {
                                if (pathname.getName().indexOf(".jar") > 0) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                    });

            EmbeddedMessageProviderActor embeddedMessageProviderActor = null;
            if (librarys != null && librarys.length > 0) {
                URL urls[] = new URL[librarys.length];
                for (int i = 0; i < librarys.length; i++) {
                    urls[i] = librarys[i].toURL();
                }

                embeddedMessageProviderActor = newEmbeddedMessageProviderActor(
                        urls, embeddedMessageProviderActorClassName);
            } else {
                embeddedMessageProviderActor = newEmbeddedMessageProviderActor(embeddedMessageProviderActorClassName);
            }
            embeddedMessageProviderActor.setLogger(logger);
            embeddedMessageProviderActor.setQueues(queues);
            // Only this overload hands the protocol service to the actor.
            embeddedMessageProviderActor.setProtocol(providerProtocol);
            return embeddedMessageProviderActor;
        } else {
            logger.warn("embeddedMessageProviderActorClassName for embeded message Provider is null");
            throw new Exception("Not Defined Actor Class");
        }
    }
    
    protected final EmbeddedMessageProviderActor newEmbeddedMessageProviderActor(
            String className) throws Exception {
        // Falls back to Authenticator's loader when the thread has no context loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Authenticator.class.getClassLoader();
        }
        return newEmbeddedMessageProviderActor(loader, className);
    }

    protected final EmbeddedMessageProviderActor newEmbeddedMessageProviderActor(
            URL[] urls, String className) throws Exception {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = Authenticator.class.getClassLoader();
        }
        // URLClassLoader asks its parent first, so the lib jars supply only classes the parent
        // cannot load.
        URLClassLoader loader = URLClassLoader.newInstance(urls, parent);
        return newEmbeddedMessageProviderActor(loader, className);
    }

    protected final EmbeddedMessageProviderActor newEmbeddedMessageProviderActor(ClassLoader loader, String className) throws Exception {
        try {
            Class clazz = loader.loadClass(className);
            // The class needs an accessible no-argument constructor and must implement
            // EmbeddedMessageProviderActor, or instantiation or the cast throws.
            return (EmbeddedMessageProviderActor) clazz.newInstance();
        } catch (Exception e) {
            throw e;
        }
    }
}
