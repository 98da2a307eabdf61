package com.talrifen.xpush.loader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * properties 파일을 읽어 property 형태로 관리하는 XPush Properties loader class <br/>
 * PropertiesLoader propertiesLoader = PropertiesLoader() 로 생성 초기화하여 사용 <br/>
 */
public class PropertiesLoader {

	private Properties properties;
	private String propPath;


	/**
	 * PropertiesLoader 생성자 properties변수 초기화 사용용도별 생성자 분리
	 */
	public PropertiesLoader(){
		properties = new Properties();
	}
	/**
	 * PropertiesLoader 생성자 properties변수 초기화
	 * @param properties properties 파일 객체
	 */
	public PropertiesLoader(Properties properties){
		// The given object is kept, not copied, so later loads and puts also change the caller's
		// Properties.
		this.properties = properties;
	}

	/**
	 * properties getter
	 * @return properties 객체
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * properties 파일경로 정보 getter
	 * @return properties 파일경로 String
	 */
	public String getPropPath() {
		return propPath;
	}

	/**
	 * properties 파일경로 정보 setter
	 * @param propPath properties 파일경로 정보
	 */
	public void setPropPath(String propPath) {
		this.propPath = propPath;
	}

	/**
	 * property setter
	 * @param properties 설정 property
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * propPath 파일정보를 읽어 property 설정
	 * @throws IOException IO예외
	 */
	public void loadProp() throws IOException {
		// Reads propPath into a separate object and then merges it, so keys already present are
		// overwritten by the file's values. propPath must be set first.
		Properties properties = loadPropForStatic(propPath);
		this.properties.putAll(properties);
	}
	
	/**
	 * path 경로에 있는 파일정보를 읽어 property 설정
	 * @param path properties 파일 경로
	 * @throws IOException IO예외
	 */
	public void loadProp(String path) throws IOException {
		// Loads straight into the current object. A key already present takes the file's value.
		FileInputStream inputStream = new FileInputStream(path);
		try {
			properties.load(inputStream);
		} finally {
			inputStream.close();
		}
	}
	
	/**
	 * path 경로에 있는 properties 파일을 읽어 properties 객체 형태로 읽어서 반환하는 정적함수 
	 * @param path properties 파일 경로
	 * @throws IOException IO예외
	 * @return properties 객체
	 */
	public static Properties loadPropForStatic(String path) throws IOException{
		Properties properties = new Properties();
		// Each call returns a fresh Properties that shares nothing with any loader instance.
		FileInputStream inputStream = new FileInputStream(path);
		try {
			properties.load(inputStream);
		} finally {
			inputStream.close();
		}
		return properties;
	}

	/**
	 * properties 파일의 데이터 삽입
	 * @param properties 데이터 삽입할 오브젝트
	 */
	public void putAll(Properties properties) {
		this.properties.putAll(properties);
	}

	/**
	 * properties 파일의 데이터 삽입
	 * @param key 삽입할 데이터의 키 오브젝트
	 * @param value 삽입할 데이터의 값 오브젝트
	 */
	public void put(Object key, Object value) {
		this.properties.put(key, value);
	}


}
