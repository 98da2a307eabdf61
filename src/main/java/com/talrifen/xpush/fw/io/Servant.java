package com.talrifen.xpush.fw.io;

import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;

import java.nio.channels.SocketChannel;

/**
 * 연결된 클라이언트와의 interface 클래스
 */
public interface Servant {
	/**
	 * 프로토콜 정의하기 <br>
	 * @param publishProtocol
	 * 		프로토콜 인터페이스
	 */
	public void setProtocol(PublishProtocol publishProtocol);

	/**
	 * 프로토콜 값 얻기 <br>
	 * @return 프로토콜 인터페이스
	 */
	public PublishProtocol getProtocol();

	/**
	 * SocketChannel 값을 얻는다 <br>
	 * @return SocketChannel
	 */
	public SocketChannel getSocketChannel();

	/**
	 * IP 정보를 얻는다.
	 * @return ip 정보
	 */
	public String getIpInfo();

	/**
	 * IP 정보를 얻는다.
	 * @return ip 정보
	 */
	public String getAllIpInfo();
	
	/**
	 * 사용자 정보를 삽입한다.
	 * @param userProfile 사용자 정보
	 */
	public void setUserProfile(UserProfile userProfile);
	
	/**
	 * 사용자 정보를 얻는다.
	 * @return UserProfile
	 */
	public UserProfile getUserProfile();

	/**
	 * EndpointID 정보를 설정한다.
	 * @param id EndpointID
	 */
	public void setId(String id);


	/**
	 * EndpointID 정보를 얻는다.
	 * @return EndpointID
	 */
	public String getId();
	
	/**
	 * 연결 상태를 체크한다. <br>
	 * write 처리를 통한 상태. 
	 * @return true/false
	 */
	public boolean isAlive();


	/**
	 * 연결 상태를 체크한다.<br>
	 * @return true/false
	 */
	public boolean isConnect();
	

	/**
	 * 클라이언트 연결을 종료한다. <br>
	 * @return true/false
	 */
	public boolean close();

	/**
	 * 클라이언트 연결을 종료한다. <br>
	 * @param isForced 강제 종료 옵션
	 * @return true/false
	 */
	public boolean close(boolean isForced);
}
