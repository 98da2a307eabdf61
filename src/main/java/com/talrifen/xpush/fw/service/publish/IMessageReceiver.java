/*
 * Single entry point through which a PublishableMessage is handed to a receiver.
 */
package com.talrifen.xpush.fw.service.publish;

/**
 * XPushの各ロジックのメッセージ受け取りのインターフェース。
 */
public interface IMessageReceiver {
	public void putMessageToQueue(PublishableMessage msg);

}
