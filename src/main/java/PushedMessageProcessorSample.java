import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PushedMessageProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * xPusher pushed data 처리 결과를 파일형태로 저장하기 위한 샘플입니다.
 */
public class PushedMessageProcessorSample implements PushedMessageProcessor {
	
	/*
	 * 성공한 xPusher pushed data 를 파일형태로 저장합니다. 
	 * FileWriter 를 통해서 현재 디렉토리의 SuccessMessageList.txt 파일에 처리 결과를 추가합니다.
	 */
	@Override
	public void process(UserProfile userProfile, String action, String topicType, String topicID, String messageID, List<byte[]> valueBytesList) {
		// The file is opened in append mode on every call, so entries pile up across calls and
		// runs. The relative path resolves against the process working directory.
		try {
			File file = new File("./SuccessMessageList.txt");
			FileWriter fileWriter = new FileWriter(file, true);
			//xPusher 사용자 정보, push Message Topic Type, push Message Topic ID, push Message ID 정보 저장
			StringBuffer sb = new StringBuffer().append("SUCCESS   USER ID :").append(userProfile.getId()).append(" projectID:").append(userProfile.getProjectID()).append(" Topic Type :").append(topicType).append(" Topic ID:").append(topicID).append(" Message ID: ").append(messageID).append("\n");
			// Together with the "\n" above, this leaves a blank line after each success entry.
			sb.append("\r\n");
			fileWriter.append(sb);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}

	/*
	 * 실패한 xPusher pushed data 를 파일형태로 저장합니다. 
	 * FileWriter 를 통해서 현재 디렉토리의 FailMessageList.txt 파일에 처리 결과를 추가합니다.
	 */
	@Override
	public void process(UserProfile userProfile, String action, String topicType, String topicID, String messageID, List<byte[]> valueBytesList, Exception e) {
		// A failure entry ends right after the exception message with no line break, so the next
		// entry continues on the same line. A null exception message is written as null.
		try {
			File file = new File("./FailMessageList.txt");
			FileWriter fileWriter = new FileWriter(file, true);
			//xPusher 사용자 정보, push Message Topic Type, push Message Topic ID, push Message ID, catch 한 Exception 정보 저장
			StringBuffer sb = new StringBuffer().append("FAIL   USER ID :").append(userProfile.getId()).append(" projectID:").append(userProfile.getProjectID()).append(" Topic Type :").append(topicType).append(" Topic ID:").append(topicID).append(" Message ID: ").append(messageID).append("\n").append("Exception Message :").append(e.getMessage());
			fileWriter.append(sb);
			fileWriter.close();
		} catch (IOException e1) {
			// The catch variable is named e1 because e is already the method parameter; reusing e
			// does not compile.
			e1.printStackTrace();
		}
	}

	/*
	 * 성공한 xPusher pushed data 를 파일형태로 저장합니다. 
	 * FileWriter 를 통해서 현재 디렉토리의 SuccessMessageList.txt 파일에 처리 결과를 추가합니다.
	 */
	@Override
	public void process(UserProfile userProfile, String messageType, String messageId, List<byte[]> valueBytesList) {
		// Same format as the topic-based success entry, with the message type in place of the
		// topic fields.
		try {
			File file = new File("./SuccessMessageList.txt");
			FileWriter fileWriter = new FileWriter(file, true);
			//xPusher 사용자 정보, push Message Type, push Message ID 정보 저장
			StringBuffer sb = new StringBuffer().append("SUCCESS   USER ID :").append(userProfile.getId()).append(" projectID:").append(userProfile.getProjectID()).append(" Message Type :").append(messageType).append(" Message ID:").append(messageId).append("\n");
			sb.append("\r\n");
			fileWriter.append(sb);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 실패한 xPusher pushed data 를 파일형태로 저장합니다. 
	 * FileWriter 를 통해서 현재 디렉토리의 FailMessageList.txt 파일에 처리 결과를 추가합니다.
	 */
	@Override
	public void process(UserProfile userProfile, String messageType, String messageId, List<byte[]> valueBytesList, Exception e) {
		try {
			File file = new File("./FailMessageList.txt");
			FileWriter fileWriter = new FileWriter(file, true);
			//xPusher 사용자 정보, push Message Type, push Message ID, catch 한 Exception 정보 저장
			StringBuffer sb = new StringBuffer().append("FAIL   USER ID :").append(userProfile.getId()).append(" projectID:").append(userProfile.getProjectID()).append(" Message Type :").append(messageType).append(" Message ID:").append(messageId).append("\n").append("Exception Message :").append(e.getMessage());
			fileWriter.append(sb);
			fileWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
