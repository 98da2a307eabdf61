/*
 * Combines the one-second push generator with a log processor. start launches the inner thread,
 * which provides messages with topic type OPDT, topic id ALL and the data ALL plus the current
 * time. start then registers this object with LogDispatcherService. processLog parses each log
 * string it is given into a LogEvent and prints it to standard output. stop ends only the
 * generator thread; the dispatcher registration stays.
 */
import com.talrifen.xpush.api.EmbeddedMessageProviderActor;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.logDispatch.LogDispatcherService;
import com.talrifen.xpush.service.logDispatch.LogEvent;
import com.talrifen.xpush.service.logDispatch.LogParser;
import com.talrifen.xpush.service.logDispatch.LogProcessor;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogProcessorSample extends EmbeddedMessageProviderActor implements LogProcessor{
	
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    Thread thread = null;
    
    public  void start(){
    	thread = new MessageGeneratorThread();
        thread.start();
        
        // Registration happens on every call to start, after the generator thread is already
        // running.
        LogDispatcherService.register(this);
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
	                
		            pushMessage.setTopicType("OPDT");
		            pushMessage.setTopicId("ALL");
		            
		            pushMessage.addData("ALL");
                    pushMessage.addData(currentTime);
		            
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

	@Override
	public void processLog(String log) {
		// Whatever LogParser returns is printed through its toString, so the printed form is that
		// of LogEvent.
		LogEvent  logEvent = LogParser.ParseLogIntoLogEvent(log);
		System.out.println(logEvent);
	}

}
