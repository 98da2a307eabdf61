package com.talrifen.xpush.fw.service.publish;

import java.util.Set;

public interface PublishContainer {

	/**
	 * このコンテナでホールド可能な最大Servant数を取得します。
	 * <p>
	 *
	 * @return 最大Servant数
	 * @see #getVacantServantNum()
	 * @see #getServantNum()
	 */
	public int getMaxServantNum();

	/**
	 * このコンテナが現在ホールドするServant数を取得します。
	 * <p>
	 *
	 * @return 現在ホールドしているServant数
	 * @see #getMaxServantNum()
	 * @see #getVacantServantNum()
	 */
	public int getServantNum();

	/**
	 * このコンテナで現在空いているServant数を取得します。
	 * <p>
	 *
	 * @return 空いているServant数
	 * @see #getMaxServantNum()
	 * @see #getServantNum()
	 */
	public int getVacantServantNum();

	/**
	 * In DefaultPublishContainerService, null is ignored and other messages are queued or
	 * delivered directly.
	 */
	public void handleMessage(Object message);

	/**
	 * In DefaultPublishContainerService, false means null, already held, or no vacant slot.
	 */
	public boolean entryServant(PublisherServant servant);

	public boolean ejectServant(PublisherServant servant);

	/**
	 * message is appended to the close log line and may be null.
	 */
	public boolean ejectServant(PublisherServant servant, String message);

	/**
	 * 不適格なServantのリストを返します。
	 */
	public Set garbage();

	/**
	 * Terminate(終了)のシグナル。
	 */
	public void stop();

	/**
	 * コンテナを破棄する。
	 */
	public void destroy();

	/**
	 * Selectorをwakeupする。
	 */
	public void executeSelectorWakeup();

}
