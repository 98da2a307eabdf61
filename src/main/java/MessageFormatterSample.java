/*
 * Rewrites each message value for one user before it is published. Every byte array is decoded as
 * UTF-8, and each occurrence of the text 현재시간 is replaced by the current Date's toString. The
 * result is then encoded back to UTF-8. The returned list has the same size and order as the
 * input; the user's project id and user id are printed first.
 */
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.MessageFormatter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample MessageFormatter.
 * 
 */
public class MessageFormatterSample implements MessageFormatter {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Message Format 을 변경한다.
	 */
	@Override
	public List<byte[]> format(UserProfile userProfile, String messageType, String messageId, List<byte[]> valueBytesList) {
		
		System.out.println("ProjectID:" + userProfile.getProjectID() + ", UserID:" + userProfile.getId());
		
		List<byte[]> formattedValueBytesList = new ArrayList<byte[]>();
		for (int i = 0; i < valueBytesList.size(); i++) {
			byte[] valueBytes = valueBytesList.get(i);
			// Stays empty only if the encoding fails, which keeps the output list aligned with the
			// input list.
			byte[] formattedValueBytes = new byte[0];
			try {
				String value = new String(valueBytes, "utf-8");
				String formattedValue = value.replace("현재시간", new Date().toString());

				formattedValueBytes = formattedValue .getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			formattedValueBytesList.add(formattedValueBytes);
		}
		logger.debug("message formated.");
		return formattedValueBytesList;
	}
}
