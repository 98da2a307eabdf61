package com.talrifen.xpush.fw.service.publish;

/**
 * Read-only counters for a publisher. Every published message was first received, so receive count
 * minus publish count gives the messages that were not sent.
 */
public interface Publisher {



	/**
	 * Returns the total count of the messages received.
	 * Whether the message was sent or not after receiving the message
	 * is counted in the total count. It is equal to the PublishCount
	 * when there is no message that was not packed.
	 * @return long the total count of the messages.
	 * @see #getPublishCount()
	 */
	long getReceiveCount();

	/**
	 * Returns the total count of the messages sent.
	 * Number of the messages sent to the {@link PublisherServant} 
	 * after receiving the messages is counted in the total count.
	 * @return long the total count of the messages.
	 * @see #getReceiveCount()
	 */
	long getPublishCount();
}
