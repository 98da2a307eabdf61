/*
 * Runs the same one-second generator, but tags each message with project id PRO#1, topic type NOTI
 * and topic id 0001. Each message carries the data TEST followed by the formatted current time.
 * start launches the inner thread; stop sets its volatile flag, so the loop exits after the
 * current pass.
 */
import com.talrifen.xpush.api.EmbeddedMessageProviderActor;
import com.talrifen.xpush.fw.service.provider.PushMessage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedPushMessageProviderActorSampleWithProjectID extends EmbeddedMessageProviderActor{
	
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    Thread thread = null;
    
    public  void start(){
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
	        		// Set on every new message before provideMessage, so every message from this
	        		// provider carries project PRO#1.
	        		pushMessage.setProjectID("PRO#1");
	                
	                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		            String currentTime = "PUSHED CURRENT TIME : " + formatter.format(new Date());
		            pushMessage.setTopicType("NOTI");
		            pushMessage.setTopicId("0001");
		            
		            pushMessage.addData("TEST");
                    pushMessage.addData(currentTime);
		            
                    logger.debug("embedded message provider : message provided");
	                provideMessage(pushMessage);
	
	                sleep(1000);
	            }
	            catch (InterruptedException e) {
	            	// An interrupt during the one-second sleep is only logged, and the loop then
	            	// rechecks isRunning, so interrupting the thread does not by itself stop it.
	            	logger.error("embedded message provider : exception occured.", e);
	            } catch (UnsupportedEncodingException e) {
	            	logger.error("embedded message provider : exception occured.", e);
				}
	        }
		}
	}

}
