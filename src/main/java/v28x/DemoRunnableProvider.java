/*
 * Command-line sender that connects, builds one message from the arguments and sends it once, then
 * closes the provider. The action argument picks the path: PUSH sends without reading a response,
 * while RELI reads the returned PushResponse and prints its status, error code, message id and
 * topic. Both paths use the same project id, topic, 30-unit available period and emergency flag.
 * All failures are printed and the provider is closed in a finally block.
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

// RELI/PUSH 메시지 Provider
public class DemoRunnableProvider {
  /**
   * Formats the current local time as HH:mm:ss, for example 14:05:09, with a new formatter on each
   * call.
   */
  public static String getTime() {
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

    return formatter.format(cal.getTime());
  }

  public static void main(String[] args) throws IOException {
    // Eight fixed arguments plus at least one message word are needed, so fewer than nine prints
    // usage and returns before anything connects.
    if(args.length < 9) {
      System.out.println("[USAGE]: ip  port  id  pw  projectId topicType topicId action message...");
      return;
    }

    String host = args[0];
    int port = Integer.parseInt(args[1]);

    String id = args[2];
    String password = args[3];
    
    String projectid = args[4];

    String topicType = args[5];
    String topicID = args[6];

    String action = args[7];
    int availablePeriod=30;

    // Every argument from index 8 on becomes one message. For example, 10 arguments give the two
    // messages args[8] and args[9].
    String[] messages = Arrays.copyOfRange(args, 8, args.length);
    
    // Any action other than the PUSH or RELI constant is rejected here, before a connection is
    // opened.
    if(!action.equals(Constants.ACTION_RELI_STRING) && !action.equals(Constants.ACTION_PUSH_STRING)) {
      System.out.println("args[7]: Action is PUSH or RELI");
      return;
    }

    PushMessageProvider pushMessageProvider = new PushMessageProvider();

    // PUSH path: the return value of sendPushMessage is ignored, so only exceptions show a
    // failure.
    if(action.equals(Constants.ACTION_PUSH_STRING)) {
      try {
    	pushMessageProvider.connect(host, port, id, password);

        PushMessage pushMessage = new PushMessage();
        pushMessage.setProjectID(projectid);
        pushMessage.setActionType(action);
        pushMessage.setCharsetName("utf-8");
        pushMessage.setTopicType(topicType);
        pushMessage.setTopicId(topicID);

        // Each message argument becomes its own data item, added in command-line order.
        for(String message : messages) {
          pushMessage.addData(message);
        }

        pushMessage.setAvailablePeriod(availablePeriod);
        pushMessage.setEmergencyMessage(true);

        // Details are printed before sending, so they appear even when the send then throws.
        System.out.print("[" + getTime() + "]: ");
        System.out.println("Topic Type :" + topicType);
        System.out.println("Topic ID   :" + topicID);
        for(String message : messages) {
          System.out.println("Message    :" + message);
        }
        System.out.println();
        
        pushMessageProvider.sendPushMessage(pushMessage);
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
        pushMessageProvider.close();
      }
    }

    // RELI path: it repeats the PUSH setup but keeps the response to report the result.
    if(action.equals(Constants.ACTION_RELI_STRING)) {
      try {
    	pushMessageProvider.connect(host, port, id, password);

        PushMessage pushMessage = new PushMessage();
        pushMessage.setProjectID(projectid);

        pushMessage.setActionType(action);
        pushMessage.setCharsetName("utf-8");
        pushMessage.setTopicType(topicType);
        pushMessage.setTopicId(topicID);

        for(String message : messages) {
          pushMessage.addData(message);
        }

        pushMessage.setAvailablePeriod(availablePeriod);
        pushMessage.setEmergencyMessage(true);

        System.out.print("[" + getTime() + "]: ");
        PushResponse response = pushMessageProvider.sendPushMessage(pushMessage);
        System.out.println("response.isSucceed() : " + response.isSucceed());
        System.out.println("response.getErrorCode() : " + response.getErrorCode());
        // The returned message id and topic are read from the response message.
        System.out.println("response.getResponseMessage().getMessageId() : " + response.getResponseMessage().getMessageId());
        System.out.println("response.getResponseMessage().getTopic().getType() : " + response.getResponseMessage().getTopic().getType());
        System.out.println("response.getResponseMessage().getTopic().getId() : " + response.getResponseMessage().getTopic().getId());
        for(String message : messages) {
          System.out.println("Message :" + message);
        }
        System.out.println();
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
    	  // Closes the provider whether the send succeeded or threw.
    	  pushMessageProvider.close();
      }
    }
  }
}
