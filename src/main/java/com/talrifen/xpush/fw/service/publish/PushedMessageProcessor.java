package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.service.auth.UserProfile;

import java.util.List;

/**
 * Callback for messages that a client sent back. There are two overload pairs: one keyed by topic
 * type and ID only, and one that also carries project ID and action. In each pair, one variant
 * also takes the Exception raised during handling. Messages arrive as raw bytes.
 */
public interface PushedMessageProcessor {

	/**
	 * Process a message with topicType and topicId and contents. 
	 * @param userProfile the client UserProfile.
	 * @param topicType the topicType.
	 * @param topicId the topicId.
	 * @param messages the message list.
	 **/
	void process(UserProfile userProfile, String topicType, String topicId,
			List<byte[]> messages);

	/**
	 * Process a message when an error has occurred. 
	 * @param userProfile the client UserProfile.
	 * @param topicType the topicType.
	 * @param topicId the topicId.
	 * @param messages the message list.
	 * @param error the error occurred.
	 */
	void process(UserProfile userProfile, String topicType, String topicId,
			List<byte[]> messages, Exception error);

	/**
	 * Process a message with topicType and topicId and contents. 
	 * @param userProfile the client UserProfile.
	 * @param fieldList the message list.
	 */
	void process(UserProfile userProfile, String projectID, String topicType, String topicId ,String action, List<byte[]> fieldList);
	
	/**
	 * Process a message when an error has occurred.. 
	 * @param userProfile the client UserProfile.
	 * @param fieldList the message list.
	 * @param error the error occurred.
	 */
	void process(UserProfile userProfile, String projectID, String topicType, String topicId ,String action, List<byte[]> fieldList, Exception error);
}
