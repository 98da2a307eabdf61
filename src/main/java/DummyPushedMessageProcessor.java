/*
 * Implements PushedMessageProcessor with four process overloads, two for each message shape, one
 * of each pair also taking an Exception. Every body is empty, so pushed messages and their errors
 * are accepted and dropped with no effect.
 */
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PushedMessageProcessor;

import java.util.List;

public class DummyPushedMessageProcessor implements PushedMessageProcessor {

	/**
	 * Overload for messages addressed by message type and ID.
	 */
	@Override
	public void process(	UserProfile userProfile, 
												String messageType,
												String messageID,
												List<byte[]> valueBytesList)
	{
		//do nothing
	}

	/**
	 * Overload for action, topic type and topic ID plus message ID; it also ignores every
	 * argument.
	 */
	@Override
	public void process(	UserProfile userProfile,
												String action,
												String topicType,
												String topicID,
												String messageID,
												List<byte[]> valueBytesList)
	{
		//do nothing
		//여기에 구현함
	}

	/*
	 * (non-Javadoc)
	 * @see com.talrifen.xpush.fw.service.publish.PushedMessageProcessor#process(com.talrifen.xpush.fw.service.auth.UserProfile, java.lang.String, java.lang.String, java.util.List, java.lang.Exception)
	 */
	@Override
	public void process(UserProfile userProfile, String messageType,
			String messageID, List<byte[]> valueBytesList, Exception exception) {
	}

	/* (non-Javadoc)
	 * @see com.talrifen.xpush.fw.service.publish.PushedMessageProcessor#process(com.talrifen.xpush.fw.service.auth.UserProfile, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List, java.lang.Exception)
	 */
	@Override
	public void process(UserProfile userProfile,
			String action,
			String topicType,
			String topicID,
			String messageID,
			List<byte[]> valueBytesList,
			Exception exception) {
	}
}
