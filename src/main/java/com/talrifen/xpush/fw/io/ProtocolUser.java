package com.talrifen.xpush.fw.io;

/**
 * 프로토콜 사용자 interface
 */
public interface ProtocolUser {
	/**
	*
	* client에게 기능 접근 권한을 갖는 servant를 생성한다.<br>
	* servant는 client와 바인딩 SocketChannel 접속을 관리한다.<br>
	* @param servant 클라이언트 객체
	* @return true /false
	*/
	public boolean entryServant(Servant servant);

	/**
	 * servant를 소거한다.<br>
	 * @param data 삭제할 주키 값
	 * @return true/false
	 */
	public boolean ejectServant(String data);
	
	/**
	 * servant를 소거한다.<br>
	 * @param data 삭제할 주키 값
	 * @param ipInfo IP 정보
	 * @return true/false
	 */
	public boolean ejectServant(String data, String ipInfo);

	/**
	 * servant를 찾는다.<br>
	 * @param data 키값
	 * @return 클라이언트 객체
	 */
	public Servant findServant(String data);
}
