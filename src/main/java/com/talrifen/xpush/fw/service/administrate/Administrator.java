package com.talrifen.xpush.fw.service.administrate;

/**
 * XPush 서버의 Administrator 기능<br>
 */
public interface Administrator {
	/**
	 * Administratable를 Regist<br>
	 * 		
	 * @param administratable	Administratable
	 */
	void registerAdministratable(Administratable administratable);
}
