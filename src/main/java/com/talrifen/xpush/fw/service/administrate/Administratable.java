package com.talrifen.xpush.fw.service.administrate;

/**
 * XPush 서버의 Administrative 기능<br>
 * 		
 * 주요기능:<br>
 * 		동적으로 Administrator의 등록</br>
 * 		Administrator가 호출할 수 있는 Method를 제공</br>
 */
public interface Administratable {
	/**
	 * Administrator를 초대한다.<br>
	 * 		
	 * @param administrator Administrator
	 */
	void inviteAdministrator(Administrator administrator);
	
	/**
	 * Administrator가 호출할 수 있는 Method<br>
	 * 		
	 * @param methodName	Method name
	 * @param args 		Argument
	 * @exception Exception 수행 예외
	 */
	void execute(String methodName, Object[] args) throws Exception;
}
