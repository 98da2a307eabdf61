/*
 * Generates one push message per second on a background thread. Each message has action type RELI,
 * topic type NOTI and topic id ALL, and carries the data TOBE and the current time. It also has an
 * available period of 30 and the emergency flag set. start launches the inner thread; stop flips
 * its volatile flag, so the loop finishes its current pass and exits. Every message goes to
 * provideMessage from the base actor.
 */
import com.talrifen.xpush.api.EmbeddedMessageProviderActor;
import com.talrifen.xpush.fw.service.provider.PushMessage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedPushReliMessageProviderActorSampleWithProjectID extends EmbeddedMessageProviderActor{
	
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    Thread thread = null;
    
    public void start(){
    	thread = new MessageGeneratorThread();
        thread.start();
    }
    
    public void stop(){
    	((MessageGeneratorThread)thread).stopRunning();
    }
    
    public class MessageGeneratorThread extends Thread {
    	private volatile boolean isRunning = true;
    	String charsetName = "utf-8";
    	public void stopRunning(){
			this.isRunning = false;
		}
		public void run(){
	        while (isRunning) {
	            try {
	        		PushMessage pushMessage = new PushMessage();
	        		pushMessage.setCharsetName(charsetName);

	                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		            String currentTime = "PUSHED CURRENT TIME : " + formatter.format(new Date());

		            pushMessage.setActionType("RELI");
		            pushMessage.setTopicType("NOTI");
		            pushMessage.setTopicId("ALL");
		            
		            pushMessage.addData("TOBE");
                    pushMessage.addData(currentTime);
		            
                    // Both settings are applied to each new message before it is provided; the
                    // value 30 is passed as is, and this code gives it no unit.
                    pushMessage.setAvailablePeriod(30);
                    pushMessage.setEmergencyMessage(true);
                    
                    logger.debug("embedded message provider : message provided");
	                provideMessage(pushMessage);
	
	                sleep(1000);
	            }
	            catch (InterruptedException e) {
	            	logger.error("embedded message provider : exception occured.", e);
	            } catch (UnsupportedEncodingException e) {
	            	logger.error("embedded message provider : exception occured.", e);
				}
	        }
		}
	}

}
