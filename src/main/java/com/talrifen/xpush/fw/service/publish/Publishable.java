/*
 * Getter and setter pairs for a message's type string and id string.
 */
package com.talrifen.xpush.fw.service.publish;

/**
 * <pre>
 * Publisherに渡されるメッセージの種類を表すインターフェイス。
 * </pre>
 */
public interface Publishable {

	public void setMessageType(String message_type);

	public String getMessageType();

	public void setMessageId(String messageId);

	public String getMessageId();

}
