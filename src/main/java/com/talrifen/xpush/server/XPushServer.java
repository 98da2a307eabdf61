/*
 * Entry point and daemon hooks for the push server. main builds the service definition path from
 * xpush.home and has the constructor load it through the Nimbus ServiceManagerFactory. It then
 * looks up the "Publisher" service of the "PushServer" manager, schedules a LicenseTask on a
 * daemon timer, starts the embedded Jetty management web app and polls once a second until the
 * publisher stops running. onStart does the same lookup and license scheduling for daemon use,
 * with xpush.home taken from the working directory. shutdown reaches the same publisher through
 * the manager and asks it to shut down.
 */
package com.talrifen.xpush.server;

import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xpush.fw.service.publish.TobePublisherService;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;
import com.talrifen.xpush.service.webManagement.MobileMessageSave;
import com.talrifen.xpush.service.webManagement.MobileMessageSearch;
import com.talrifen.xpush.service.webManagement.MobileUserImport;
import com.talrifen.xpush.service.webManagement.MobileUserSave;
import com.talrifen.xpush.service.webManagement.MobileUserSearch;
import com.talrifen.xpush.service.webManagement.ReliableMessageSave;
import com.talrifen.xpush.service.webManagement.ReliableMessageSearch;
import com.talrifen.xpush.service.webManagement.ReliableUserTopicImport;
import com.talrifen.xpush.service.webManagement.ReliableUserTopicSave;
import com.talrifen.xpush.service.webManagement.ReliableUserTopicSearch;
import com.talrifen.xpush.service.webManagement.WebLogin;

import java.util.Timer;

import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.servlet.MultiPartFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPushServer implements DaemonRunnable {
	// logger instance생성
	private static Logger logger = LoggerFactory.getLogger(XPushServer.class);

	/**
	 * The definition is loaded with the reload flag set. A false return from loadManager becomes
	 * an Exception naming the file, so main ends in its catch block and exits.
	 */
	public XPushServer(String serviceDefinitionFile) throws Exception {
		boolean isReload = true;
		if( ServiceManagerFactory.loadManager( serviceDefinitionFile, isReload ) == false )
		{
			throw new Exception( "Fail to load service definition file " + serviceDefinitionFile );
			
		}
	}
	
	////////////////// DaemonThread INTERFACE START//////////////////////
	public void stop() {
		// Daemon stop delegates to the static shutdown, which ignores its argument.
		shutdown(null);
	}

	@Override
	public Object provide(DaemonControl ctrl) throws Throwable {
		// Returns a constant, and consume ignores whatever it is given.
		return true;
	}

	@Override
	public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
	}

	@Override
	public void garbage() {

	}

	///////////////// DaemonThread INTERFACE END ///////////////////////

	///////////////// DaemonHandler INTERFACE START///////////////////
	@Override
	public boolean onStart() {
		// set xpush home path
		System.setProperty( "xpush.home", System.getProperty( "user.dir" ) );
		
		// xpush.home was set from the working directory just above, so LicenseTask resolves the
		// license under user.dir/conf.
		ServiceManager manager = ServiceManagerFactory.findManager("PushServer");
		MiPlatformPublisherService publisher = (MiPlatformPublisherService) manager.getServiceObject("Publisher");
		
		// The true argument makes the timer thread a daemon, so it does not keep the JVM alive
		// once the polling loop returns.
		Timer t = new Timer (true); 
		LicenseTask licenseTask = null;
		try {
			licenseTask = new LicenseTask (publisher);
		} catch (InvalidLicenseException e1) {
			logger.error("Invalid license",e1);
		}
		// check the license every hour
		t.schedule (licenseTask,0,3600000L); 
		
		// Holds onStart until the publisher reports it is no longer running, checking once per
		// second. An interrupt is printed and the loop keeps going.
		while( publisher.isRunning() )
			try
			{
				Thread.sleep( 1000L );
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		// Reached only after the publisher has stopped running.
		return true;
	}

	@Override
	public boolean onStop() {
		return true;
	}

	@Override
	public boolean onSuspend() {
		return true;
	}

	@Override
	public boolean onResume() {
		return true;
	}

	///////////////// DaemonHandler INTERFACE END///////////////////

	public static void main(String[] args) {
		show_startImage_32();
		try
		{
			// main does not set xpush.home, so it must be given as a system property at launch.
			// Otherwise the path is built from the text "null".
			String serviceDefinitionFile = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator")
					+ "xpush_config.xml";
			XPushServer xPushServerService = new XPushServer(serviceDefinitionFile);
			
			ServiceManager manager = ServiceManagerFactory.findManager("PushServer");
			MiPlatformPublisherService publisher = (MiPlatformPublisherService) manager.getServiceObject("Publisher");
			// The first license check is scheduled with no delay and runs on the timer's own
			// thread, in parallel with the web server start below.
			Timer t = new Timer (true); 
			LicenseTask licenseTask = null;
			try {
				licenseTask = new LicenseTask (publisher);
			} catch (InvalidLicenseException e1) {
				logger.error("Invalid license",e1);
			}
			
			// check the license every six hours
			t.schedule (licenseTask,0,21600000L); 
			// run XPush Server

			Runtime.getRuntime().addShutdownHook(new Thread(){
				@Override
				public void run ()
				{
					// The hook only logs, at error level, so any JVM exit leaves a trace in the
					// log. That includes the System.exit from LicenseTask.
					logger.error("XPush called ShutdownHook." );
				}
			});
			
			// Returns null when no web port is configured, which the finally block below checks
			// for.
			Server jettyServer = WebManagementStart(publisher);
			try
			{
				// The inner catch rethrows, so an interrupt leaves the loop. The finally block
				// then stops Jetty and the outer catch exits.
				while( publisher.isRunning() )
					try
					{
						Thread.sleep( 1000L );
					}
					catch ( Exception e )
					{
						throw e;
					}
			}
			finally 
			{
				if( jettyServer != null )
				  jettyServer.stop();
			}
		}
		catch ( Exception e )
		{
			// Any startup or loop failure is printed and followed by a one-second pause, then the
			// process exits with status 0.
			e.printStackTrace();
			try
			{
				Thread.sleep( 1000L );
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			System.exit( 0 );
		}
	}

	/**
	 * xpush Server 종료.
	 */
	public static void shutdown(String[] args) {
		ServiceManager manager = ServiceManagerFactory.findManager("PushServer");
		// Here the publisher is cast to TobePublisherService rather than
		// MiPlatformPublisherService, so the configured "Publisher" object must be of that type.
		TobePublisherService publisher = (TobePublisherService) manager.getServiceObject("Publisher");
		publisher.shutdown();
	}
	
	
	public static Server WebManagementStart(MiPlatformPublisherService publisher) {
		// A port of zero or below skips the management web app and returns null.
		int port = publisher.getWebPort(); 
		Server jettyServer = null;
		if (port > 0) {
			//jetty start
			String webAppPath = System.getProperty( "xpush.home" ) + System.getProperty( "file.separator" ) + "V13PushManager" + System.getProperty( "file.separator" ) + "V13PushManager";
			jettyServer = new Server( port );
	        String contextPath = "/xpush";
	        Context context = new WebAppContext( webAppPath, contextPath );
	        
	        // Every management servlet gets the same connection pool service, taken from the
	        // publisher.
	        DBCPService dbcpService = publisher.getDBCPService();
	        context.addServlet(new ServletHolder(new WebLogin(dbcpService)), "/login");
	        context.addServlet(new ServletHolder(new ReliableUserTopicSearch(dbcpService)), "/reliable/UserTopic/Search");
	        context.addServlet(new ServletHolder(new ReliableUserTopicSave(dbcpService)), "/reliable/UserTopic/Save");
	        context.addServlet(new ServletHolder(new ReliableUserTopicImport(dbcpService)), "/reliable/UserTopic/Import");
	        context.addServlet(new ServletHolder(new ReliableMessageSearch(dbcpService)), "/reliable/Message/Search");
	        context.addServlet(new ServletHolder(new ReliableMessageSave(dbcpService)), "/reliable/Message/Save");
	        context.addServlet(new ServletHolder(new MobileUserSearch(dbcpService)), "/Mobile/User/Search");
	        context.addServlet(new ServletHolder(new MobileUserSave (dbcpService)), "/Mobile/User/Save");
	        context.addServlet(new ServletHolder(new MobileUserImport(dbcpService)), "/Mobile/User/Import");
	        context.addServlet(new ServletHolder(new MobileMessageSearch(dbcpService)), "/Mobile/Message/Search");
	        context.addServlet(new ServletHolder(new MobileMessageSave (dbcpService)), "/Mobile/Message/Save");
	        
	        // MultiPartFilter parses multipart form uploads for only the two Import paths. The 1
	        // is the Jetty dispatch mask for plain requests.
	        context.addFilter(new FilterHolder(new MultiPartFilter()), "/reliable/UserTopic/Import", 1);
	        context.addFilter(new FilterHolder(new MultiPartFilter()), "/Mobile/User/Import", 1);
	        
	        jettyServer.setHandler( context );
	        try {
				// A start failure is printed and the unstarted server is still returned, so main
				// still calls stop on it.
				jettyServer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return jettyServer;
	}

	public static void show_startImage_32() {
		// Prints one empty line at startup.
		System.out.println( "" );
	}
}
