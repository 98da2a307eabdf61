/*
 * Implements MessageFormatter as a pass-through: format returns the given value list itself,
 * ignoring profile, type and ID.
 */
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.MessageFormatter;

import java.util.List;

public class DummyMessageFormatter implements MessageFormatter {

	@Override
	public List<byte[]> format(UserProfile userProfile, String messageType, String messageID, List<byte[]> valueBytesList) {
		

		return valueBytesList;
	}
}
