/*
 * Connects to the push server in non-project mode with JSON format, then sends one prebuilt
 * reliable NOTI message to topic ALL a hundred times, one second apart, printing whether each send
 * succeeded and its error code. Connection, login and send failures are printed, not rethrown, and
 * the provider is closed in every case.
 */
package v28x;

import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;

public class DemoProvider_Version1_Reli {

  public static void main(String[] argv) throws IOException {

    String host = "localhost";
    int port = 10082;

    String id = "demo_user";
    String password = "YOUR_PASSWORD";
    // Arguments are positional and optional: host, port, id, password; a missing one keeps its
    // default.
    if (argv.length > 0) host = argv[0];
    if (argv.length > 1) port = Integer.parseInt(argv[1]);
    if (argv.length > 2) id = argv[2];
    if (argv.length > 3) password = argv[3];

    int j = 0;
    byte[] b = new byte[1024];
    for (int i = 0; i < b.length; i++) {
      b[i] = 'x';
    }

    PushMessageProvider pushMessageProvider = new PushMessageProvider();

    try {
    	// Project mode and format are set before connect so that they apply to this session.
    	pushMessageProvider.setUseProject(false);
    	pushMessageProvider.setFormat("JSON");
    	pushMessageProvider.connect(host, port, id, password);

      // The message is built once and the same instance is resent on every pass of the loop below.
      PushMessage pushMessage = new PushMessage();

      pushMessage.setActionType(Constants.ACTION_RELI_STRING);
      pushMessage.setCharsetName("utf-8");
      pushMessage.setTopicType("NOTI");
      pushMessage.setTopicId("ALL");
      pushMessage.addData("테스트");
      pushMessage.addData("테스트");
      pushMessage.addData("테스트");
      pushMessage.addData("1234512345");

      pushMessage.setAvailablePeriod(30);
      pushMessage.setEmergencyMessage(true);
      
      // The sleep comes before each send, so the first message goes out after about one second. An
      // interrupt is only printed and the loop goes on.
      for(int i = 0; i < 100 ; i++){
	      try {
	    	  Thread.sleep(1000);
	      } catch (InterruptedException e) {
	          e.printStackTrace();
	      }
	      
	      PushResponse response = pushMessageProvider.sendPushMessage(pushMessage);
	      System.out.println("response.isSucceed() : " + response.isSucceed());
	      System.out.println("response.getErrorCode() : " + response.getErrorCode());
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (LoginFailException e) {
      e.printStackTrace();
    } catch (ConnectionClosedException e) {
      e.printStackTrace();
    } catch (XPushMessageException e) {
      e.printStackTrace();
    } finally {
      // Runs even when connect itself failed.
      pushMessageProvider.close();
    }
    
  }

}
