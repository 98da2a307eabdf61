/*
 * Contract for injecting a MessageFormatter into a container.
 */
package com.talrifen.xpush.fw.service.publish;

public interface MessageFormatablePublishContainer {
	public void setMessageFormatter(MessageFormatter formatter);
}
