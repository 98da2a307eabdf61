package com.talrifen.xpush.loader;

import com.talrifen.xpush.loader.type.XPushPropertiesType;
import com.talrifen.xpush.loader.xstream.model.Server;
import com.talrifen.xpush.loader.xstream.model.service.Attribute;
import com.talrifen.xpush.loader.xstream.model.service.Service;
import com.talrifen.xpush.server.XPushServer;

import java.util.Iterator;
import java.util.Properties;

import jp.ossc.nimbus.daemon.Daemon;

/**
 * properties와 config데이터를 관리하여 xpush 서버 실행을 담당하는 Xpush Properties Loader class <br/>
 */
public class XPushPropertiesLoader extends PropertiesLoader{

	/**
	 * XPush Config 데이터관리용 XPushConfigLoader 객체 
	 **/
	private final XPushConfigLoader configLoader = XPushConfigLoader.getInstance();

	/**
	 * 사용자지정 properties만 적용하여 xpush 서버 실행 시, 사용하는 xpush root config file 경로 지정 용도변수
	 */
	private String originalConfigFile;

	/**
	 * 기존 xpush root config file에 변환된 properties 데이터를 반영하여 생성한 새로운 config file
	 */
	private String newConfigFile;
	
	/**
	 * 설정파일이 지정될 최상단 경로
	 */
	private String newPath;

	/**
	 *XPushPropertiesLoader 생성자
	 */
	public XPushPropertiesLoader(){
		super();
	}


	/**
	 * XPushPropertiesLoader 생성자
	 * @param properties properties 객체
	 */
	public XPushPropertiesLoader(Properties properties){
		super(properties);
	}

	/**
	 * 사용자지정 properties만 적용하여 xpush 서버 실행 시, 사용하는 xpush root config file 경로 지정
	 * @param configFile xpush root config 경로 저장 함수
	 */
	public void setOriginalConfig(String configFile) {
		this.originalConfigFile = configFile;
	}


	/**
	 * xpush root config에 properties 데이터 반영하는 경우에, 설정파일 경로와 설정 파일명 지정 함수
	 * @param newPath 최상단 rootDir 경로
	 * @param newFileName 내부 설정 xml명 ex) xpush-config.xml
	 */
	public void setNewConfigFile(String newPath, String newFileName) {
		this.newPath = newPath;
		this.newConfigFile = newFileName;
	}


	/**
	 * 설정 파일 기반으로 XPushServer 실행 지정한 properties를 반영하지 않음
	 * @return 생성된 xpush 서버 인스턴스 객체
	 * @throws Exception 예외
	 */
	public XPushServer startServer() throws Exception {
		// Starts from originalConfigFile unchanged. Properties held by this loader are ignored.
		XPushServer xPushServer = new XPushServer(originalConfigFile);
		Daemon xPushServerDaemon  = new Daemon(xPushServer);
		xPushServerDaemon.start();
		return xPushServer;
	}


	/**
	 * 설정 파일 기반으로 XPushServer 실행 지정한 properties를 반영하도록 함
	 * @return 생성된 xpush 서버 인스턴스 객체
	 * @throws Exception 예외
	 */
	public XPushServer startServerWithProperties() throws Exception {
		// The root config is parsed and patched with the properties, then written to newPath +
		// newConfigFile. The server starts from that written file.
		Server server = configLoader.read(originalConfigFile);
		this.changeServerProp(server);
		configLoader.write(server,newPath,newConfigFile);
		// Must match the path write() builds, so newPath needs a trailing separator.
		XPushServer xPushServer = new XPushServer(newPath+newConfigFile);

		Daemon xPushServerDaemon = new Daemon(xPushServer);
		xPushServerDaemon.start();

		return xPushServer;
	}



	/**
	 * server 설정에 properties 데이터 반영
	 * @param server xml 변환 대상 serer 객체
	 */
	private void changeServerProp(Server server){
		Properties properties = getProperties();

		Iterator<Object> iter = properties.keySet().iterator();

		while (iter.hasNext()) {
			// Every key must be a String, or this cast throws.
			String key = (String)iter.next();
			// split takes a regular expression. Part 0 is not used. Part 1 names a service and
			// part 2 one of its attributes. For parts {x, svc, port}, attribute "port" of service
			// "svc" gets the value.
			String[] keyArr = key.split(XPushPropertiesType.PROPERTIES_SEPERATOR);
			String value = properties.getProperty(key);
			resetAttribute(keyArr, value, server);
		}

	}
	
	/**
	 * server 설정에 properties 데이터 반영
	 * @param keys properties key 배열객체
	 * @param value properties value 값
	 * @param server 데이터를 반영할 server 객체
	 */
	private synchronized void resetAttribute(String[] keys, String value, Server server){
		Service service = null;
		// Keys with fewer than three parts change nothing, and parts past index 2 are ignored. The
		// first service and first attribute with a matching name are used. A missing attribute is
		// never added.
		for(int i=0; i < keys.length; i++){
			switch(i){
				case 1 :
					for(Service serv : server.getManager().getServiceList()){

						if(serv.getName().equals(keys[i])){
							service = serv;
							break;
						}
					}
					break;
					
				case 2 :
					if(service == null)
						break;
					for(Attribute attr : service.getAttributeList()){
						if(attr != null && attr.getName().equals(keys[i])){
							attr.setValue(value);
							break;
						}
						
					}
					break;
			}
		}
	}
}
