/*
 * Monitoring view of a servant: its remote address, its local and remote addresses joined by a
 * plus sign, and its UserProfile.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.service.auth.UserProfile;

/**
 * XPushモニター機能用のインターフェース。
 */
public interface MonitorableServant {

	/**
	 * このServantの接続先IPのリモートアドレスを取得します。
	 *
	 * @return IPアドレス
	 */
	public String getIpInfo();

	/**
	 * このServantのローカルアドレスと接続先（リモートアドレス）の「+」記号でのつなぎを取得します。
	 *
	 * @return つなぎの文字列
	 */
	public String getAllIpInfo();

	public UserProfile getUserProfile();
}
