/*
 * Appends one CRLF-terminated line per received message to ReceivedMessageList.txt in the working
 * directory. The line holds the project id, topic type, topic id and each value decoded with the
 * platform default charset. An IOException prints a stack trace, and the message is not recorded.
 */
import com.talrifen.xpush.api.ReceivedMessageProcessor;
import com.talrifen.xpush.fw.service.provider.PushMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * xPusher received data 를 파일형태로 저장하기 위한 샘플입니다.
 */
public class ReceivedMessageProcessorSample implements ReceivedMessageProcessor{

	@Override
	public void receive(PushMessage receivedMessage) {		
		try {
			File file = new File("./ReceivedMessageList.txt");
			// Append mode keeps earlier lines, and the file is created if absent.
			FileWriter fileWriter = new FileWriter(file, true);
			//xPusher received MessageContext 정보 저장
			StringBuffer sb = new StringBuffer().append("ProjectID: ").append(receivedMessage.getProjectID());
			sb.append(" Toipic Type: ").append(receivedMessage.getTopicType()).append(" Topic ID: ").append(receivedMessage.getTopicId());
			// xPusher push Message 저장
			for(byte[] value: receivedMessage.getValueBytesList()) {
				sb.append(" Value: ").append(new String(value));
			}
			sb.append("\r\n");
			fileWriter.write(sb.toString());
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
