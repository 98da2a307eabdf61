package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.service.publish.MonitorablePublishServant;

/**
 * XPushモニター機能用のインターフェース。
 */
public interface MonitorablePublishContainer {
	/**
	 * Pushの平均応答時間を取得する。
	 *
	 * @return Pushの平均応答時間
	 */
	public float getAverageDelay();

	/**
	 * 最大応答時間を取得する。
	 *
	 * @return 最大応答時間
	 */
	public float getMaxDelay();

	/**
	 * 秒間あたりのpush処理数を取得する
	 * @return 秒間あたりのpush処理数
	 */
	public float getPushTps();

	/**
	 * キューに残っているPush待ちのキューの数
	 */
	public int getCountInQueue();

	/**
	 * publish件数をリセットする。
	 */
	public void resetPublishCount();

	/**
	 * このコンテナで処理した通知送信数を返します。
	 *
	 * @return 通知送信数
	 */
	public long getPublishCount();

	/**
	 * Sessionの一覧を取得します。
	 *
	 * @return Sessionの一覧
	 */
	public MonitorablePublishServant[] getMonitorablePublishServants();

	/**
	 * 各Servantの応答時間を取得する
	 * @return Servantの応答時間
	 */
	public float getServantDelay();
}
