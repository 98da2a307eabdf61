package com.talrifen.xpush.loader;

import com.talrifen.xpush.loader.type.XPushPropertiesType;
import com.talrifen.xpush.loader.xstream.converter.ArgumentConverter;
import com.talrifen.xpush.loader.xstream.converter.AttributeConverter;
import com.talrifen.xpush.loader.xstream.converter.DependsConverter;
import com.talrifen.xpush.loader.xstream.converter.InvokeConverter;
import com.talrifen.xpush.loader.xstream.converter.ObjectConverter;
import com.talrifen.xpush.loader.xstream.converter.ServiceConverter;
import com.talrifen.xpush.loader.xstream.converter.ServiceRefConverter;
import com.talrifen.xpush.loader.xstream.model.Common;
import com.talrifen.xpush.loader.xstream.model.Server;
import com.talrifen.xpush.loader.xstream.model.defaultlog.DefaultLogDebug;
import com.talrifen.xpush.loader.xstream.model.defaultlog.DefaultLogError;
import com.talrifen.xpush.loader.xstream.model.defaultlog.DefaultLogFatal;
import com.talrifen.xpush.loader.xstream.model.defaultlog.DefaultLogInformation;
import com.talrifen.xpush.loader.xstream.model.defaultlog.DefaultLogWarning;
import com.talrifen.xpush.loader.xstream.model.manager.Manager;
import com.talrifen.xpush.loader.xstream.model.service.Argument;
import com.talrifen.xpush.loader.xstream.model.service.Attribute;
import com.talrifen.xpush.loader.xstream.model.service.Depends;
import com.talrifen.xpush.loader.xstream.model.service.Invoke;
import com.talrifen.xpush.loader.xstream.model.service.Service;
import com.talrifen.xpush.loader.xstream.model.service.ServiceRef;
import com.talrifen.xpush.message.Constants;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * default-config.xml 설정파일을 POJO 형태로 파싱하고 관리하는 XPush config loader class <br/>
 * getInstance() 함수를 통해 XPushConfigLoader의 싱글톤 인스턴스 조회 <br/>
 */
public class XPushConfigLoader {

	enum Singleton {INSTANCE;}

	/**
	 * 생성자 XPushConfigLoader 설정정보를 XStream에 저장 생성자 함부로 생성하는것을 방지하기위해 private
	 */
	private XPushConfigLoader() {
		// Field initializers run before the constructor body, so xstream already exists here and
		// is fully configured before any read or write.
		setConfig(xstream);
	}

	/**
	 * 인스턴스 getter 함수
	 * @return XPushConfigLoader 싱글톤 인스턴스
	 */
	public static XPushConfigLoader getInstance() {
		// The holder class is initialized on the first call, which the JVM does only once even
		// under concurrent access, so all callers share one configured XStream.
		return LazyHolder.INSTANCE;
	}

	/**
	 * Lazy Holder holder instatnce 인스턴스는 클래스가 읽혀질 때 초기화 됨
	 */
	private static class LazyHolder {
		private static final XPushConfigLoader INSTANCE = new XPushConfigLoader(); 
	}
	/**
	 * xstream 객체
	 */
	private XStream xstream =  new XStream();

	/**
	 * filePath 에 위치한 xml 파일을 읽어서 server 객체로 반환
	 * @param filePath xml파일 경로
	 * @return xml 파싱한 server 객체
	 */
	public Server read(String filePath){
		FileInputStream inputStream = null;
		Server server = null;
		try {
            inputStream = new FileInputStream(new File(filePath));
            // Returns null when the file is missing. XStream parse errors are not caught and reach
            // the caller.
            server = (Server)xstream.fromXML(inputStream);


            // Services without an instance attribute default to "singleton", so later code sees a
            // value for every service.
            for(int i=0;i < server.getManager().getServiceList().size() ; i++){ 

				if(server.getManager().getServiceList().get(i).getInstance() == null){
					server.getManager().getServiceList().get(i).setInstance("singleton");
				}
			}
        } 
		catch (FileNotFoundException e) {
            e.printStackTrace();
        }
		finally {
			try {
				if(inputStream != null ){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		return server;
	}
	

	/**
	 * 디렉토리를 체크하여 만들어 놓음
	 * @param path 디렉토리 경로
	 * @param configFileName 설정 파일명
	 */
	private void checkDir(String path, String configFileName) {
		File dir = new File(path);
		if(!dir.exists()) {// 경로없는경우 디렉토리생성
			dir.mkdirs();
		}
	}

	/**
	 * server 객체를 xml로 변환하고 newConfigFile 위치에 파일 생성
	 * @param server xml 문서 객체인 server 객체
	 * @param newConfigFile 새 설정파일이 생성될 경로
	 */
	private void propToXml(Server server,File newConfigFile)
	{

		FileOutputStream writer = null;
		
		System.out.println(newConfigFile);
		
		// Write failures are rethrown unchecked, so the caller cannot go on with a partial
		// file.
		try {
			writer = new FileOutputStream(newConfigFile);
			String xml = xstream.toXML(server);
			
			// toXML emits no XML declaration, so it is written first, in the same charset as the
			// body.
			writer.write(XPushPropertiesType.XML_DECLARATION.getBytes(Constants.DEFAULT_CHARSET_NAME));
			byte[] bytes = xml.getBytes(Constants.DEFAULT_CHARSET_NAME);
			writer.write(bytes);
			
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (NullPointerException e){
			e.printStackTrace();
		} finally {
			try {
				if(writer != null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * properties 파일로부터 만들어진 xml 데이터용 객체인 server 객체를 파일경로에 설정 파일로 저장
	 * @param server xml 데이터용 객체
	 * @param path xml 저장 경로
	 * @param configFileName 설정 파일명
	 */
	public void write(Server server, String path, String configFileName) {
		
		checkDir(path, configFileName);
		
		// Path and file name are joined as plain strings, so path must end with a separator.
		File newConfigFile = new File(path + configFileName);
		
		try {
			// An existing file is removed and recreated empty. If creation fails, nothing is
			// written and the failure is rethrown unchecked.
			if(newConfigFile.exists()) {// 재배포용 설정파일 존재하는경우 삭제
				newConfigFile.delete();
			}
			newConfigFile.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		propToXml(server,newConfigFile);
	}
	
	/**
	 * xstream에 대한 config 설정 저장 객체 필드 alias, 필드 attribute 등을 설정
	 * @param xstream xstream config 할 xstream 객체
	 */
	private void setConfig(XStream xstream){
		
		// XStream 1.4.18+ reads only allowed types; allow the model classes.
		xstream.allowTypesByWildcard(new String[] {"com.talrifen.xpush.loader.xstream.model.**"});
		// This one setup serves both read and write, so changing any converter, alias or attribute
		// rule changes the format of parsed and generated files alike.
		xstream.registerConverter(new ServiceRefConverter());
		xstream.registerConverter(new ArgumentConverter());
		xstream.registerConverter(new InvokeConverter());
		xstream.registerConverter(new ObjectConverter());
		xstream.registerConverter(new AttributeConverter());
		xstream.registerConverter(new DependsConverter());
		xstream.registerConverter(new ServiceConverter());
		
		xstream.alias("server", Server.class);
		xstream.alias("manager", Manager.class);
		xstream.alias("service", Service.class);
		xstream.alias("attribute", Attribute.class);
		xstream.alias("depends", Depends.class);
		// Fully qualified because the model class named Object would otherwise resolve to
		// java.lang.Object.
		xstream.alias("object", com.talrifen.xpush.loader.xstream.model.service.Object.class);
		xstream.alias("invoke", Invoke.class);
		xstream.alias("argument", Argument.class);
		xstream.alias("service-ref", ServiceRef.class);


		
		// "-"하이픈 있는 필드 alias 처리
		xstream.aliasField("default-log", Server.class, "defaultLog");

		// 필드를 xml 어트리뷰트로 변경
		xstream.useAttributeFor(DefaultLogDebug.class, "output");
		xstream.useAttributeFor(DefaultLogError.class, "output");
		xstream.useAttributeFor(DefaultLogFatal.class, "output");
		xstream.useAttributeFor(DefaultLogInformation.class, "output");
		xstream.useAttributeFor(DefaultLogWarning.class, "output");
		xstream.useAttributeFor(Common.class, "name");
		xstream.useAttributeFor(Service.class, "code");
		xstream.useAttributeFor(Service.class, "instance");
		xstream.useAttributeFor(Service.class, "management");

		// xml에 해당데이터 들어가지 않도록 처리하는 데이터
		xstream.omitField(Depends.class, "value");
		
		// Implicit collections place list items directly under the owning element with no wrapper.
		// Object has two such lists, so its invoke and attribute children are told apart only by
		// their element aliases.
		xstream.addImplicitCollection(Depends.class, "serviceList");
		xstream.addImplicitCollection(Service.class, "attributeList");
		xstream.addImplicitCollection(Service.class, "dependsList");
		xstream.addImplicitCollection(Manager.class, "serviceList");
		xstream.addImplicitCollection(com.talrifen.xpush.loader.xstream.model.service.Object.class, "invokeList");
		xstream.addImplicitCollection(com.talrifen.xpush.loader.xstream.model.service.Object.class, "attributeList");
		
	}
}
