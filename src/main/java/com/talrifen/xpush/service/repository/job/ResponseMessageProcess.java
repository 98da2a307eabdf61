/*
 * Applies a batch of response messages to user-message state rows and reports the outcome of each
 * one. executeQuery hands the whole list to the query set's updateTopicMessage with the configured
 * batch size and publish protocol, and returns its int[] update counts. resultProcess matches
 * those counts to the requests by index and logs each one. For RECT messages that failed or got no
 * count, it writes a recover file when a recover service is configured.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.recover.RecoverFile;
import com.talrifen.xpush.service.repository.MarshallMessage;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.util.IntArrayUtil;
import com.talrifen.xpush.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseMessageProcess extends AbstractRepositoryProcess {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
		
	public static final String STATE_M_RECEIVE = "0";
	public static final String STATE_M_PUSHED = "1";
	public static final String STATE_M_RESPONSE = "2";
	
	/**
	 * Parameter order is new state, check date, user ID, message ID, then the required prior
	 * state. The RECT form accepts either of two prior states, so a row moves only from an
	 * expected state.
	 */
	private final String updateAckn = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state=?";
	private final String updateRect = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";
	    
	private PreparedStatement   psUpdateACKN;
	private PreparedStatement   psUpdateRECT;
	/**
	 * Static, so it is shared by every instance and set through setCurrentDbmsName. The name is
	 * used only to decide whether zero-count updates are logged.
	 */
	private static String currentDbmsName;
	
    @Override
    public Object executeQuery(Connection con , List<Object> msgList , RepositoryQueueService msgQueueService, List<IMessageReceiver> receivers) {
    	
	     long startTime = System.currentTimeMillis();   
	
		 QuerySet rSql = this.getrSql();
	         
	     int msgSize = msgList.size();
         
         PublishProtocol publishProtocol = msgQueueService.getPublishProtocol();
         int[] result = rSql.updateTopicMessage(con, msgList, logger, msgQueueService.getResponseHandlerBatchAtOnceCount(),publishProtocol);
         
		 long tookTime = System.currentTimeMillis() - startTime;
		 // Records the average time per message, for example 500 ms over 50 messages records 10.
		 // An empty msgList makes this long division throw ArithmeticException.
		 setMonitoringData(tookTime/msgSize);
         
         return result;
    }
    
	@Override
	public void resultProcess(Object result, List<Object> reqMsgList , List<IMessageReceiver> receiver) {
		// A null result is only logged, and no recover files are written for that batch.
		if(result != null){
			int[] resultDim = (int[]) result;
			successProcess(result,reqMsgList, receiver);
			
		}else{
			logger.error("[Repository] ResponseMessage.resultProcess() result is null");
		}
	}
	

	/**
	 * Counts follow the JDBC batch codes: above 0 is rows updated, -2 is SUCCESS_NO_INFO, -3 is
	 * EXECUTE_FAILED, and 0 means no row matched. Every request must be a PublishableMessage,
	 * because each one is cast by index.
	 */
	public void successProcess(Object result,  List<Object> reqMsgList , List<IMessageReceiver> receiver){
		         
		XPMessageData firstMsg = ((PublishableMessage)reqMsgList.get(0)).getData();
		logger.trace("[Repository] update process : action=" + firstMsg.getAction() + ", result count=" + ((int[])result).length);
        
		RecoverFile recoverFile = new RecoverFile();
		
		MarshallMessage marshall = new MarshallMessage();
		int resultDim[] = (int[])result;
		for(int i=0; i<resultDim.length; i++){
			XPMessageData msg = ((PublishableMessage)reqMsgList.get(i)).getData();
							
			if (resultDim[i] > 0) {
					logger.debug("[Repository] update process : SUCCESS=" + resultDim[i] +" INDEX=" +i +"\n\t" + msg.toString() );
			}else if(resultDim[i] == -2){
				logger.debug("[Repository] update process : SUCCESS_NO_INFO=" + resultDim[i] +" INDEX=" +i +"\n\t" + msg.toString() );
			}else if(resultDim[i] == -3){
				logger.error("[Repository] update process : Fail Update result=" + resultDim[i] +" INDEX=" +i +"\n\t" + msg.toString() );
				logger.error(" Message =["+msg+"]");
				
				if(repositoryService.getRecoverServiceName() !=null && msg.getAction() == Constants.Action.RECT){
					recoverFile.makeRecoverFileToJSON(msg);
				}
			}else if (resultDim[i] == 0){
				if(!StringUtils.containsIgnoreCase(currentDbmsName,"Tibero") ){
					logger.warn("[Repository] Not update record = " + resultDim[i] +" INDEX=" +i );
					logger.warn("[Repository] Not update record. Message =[" + msg + "]");
				}			
			}else {
				logger.error("[Repository] Fail Update result=" + resultDim[i] +" INDEX=" +i );
				logger.error("[Repository] Message =["+msg+"]");
			}
		}
		
		// If the driver returned fewer counts than requests, the trailing requests are treated as
		// failed. Example: 8 requests and 5 counts means indexes 5 to 7 are logged, and the RECT
		// ones among them get recover files.
		if(resultDim.length < reqMsgList.size()){
			logger.error(" [Repository] reqMsgList.size()="+reqMsgList.size() +" resultDim.length="+resultDim.length);
			
			int loopCount = reqMsgList.size() - resultDim.length;
			for(int i=0 ; i<loopCount ; i++){
				XPMessageData msg = ((PublishableMessage)reqMsgList.get(i+resultDim.length)).getData();
				logger.error("[Repository] Message =["+msg+"]");
				if(repositoryService.getRecoverServiceName() !=null && msg.getAction() == Constants.Action.RECT){
					recoverFile.makeRecoverFileToJSON(msg);
				}
			}
		}
		
	}
	
	/**
	 * Only logs the first request; nothing is retried or recovered.
	 */
	public void  failProcess(int checkSuccess , List<Object> reqMsgList , Object result){
		XPMessageData firstMsg = ((PublishableMessage)reqMsgList.get(0)).getData();
		logger.error("[Repository] ResponseMessage.failProcess() checkSuccess=" + checkSuccess +"\n\t"+firstMsg.toString());
	}
	
	/**
	 * Runs the ACKN batch, then the RECT batch, and joins their counts in that order with ACKN
	 * first. It commits once for both and then clears them. If either batch throws, no commit
	 * happens here.
	 */
	private int[] executeBatch( Connection con , PreparedStatement psUpdateACKN , PreparedStatement psUpdateRECT) throws SQLException{
		int[] updateACKNCount = psUpdateACKN.executeBatch();
		int[] updateRECTCount = psUpdateRECT.executeBatch();
		int[] nCount = IntArrayUtil.attach(updateACKNCount, updateRECTCount);
				
        con.commit();
        psUpdateACKN.clearBatch();
        psUpdateRECT.clearBatch();
        
		return nCount;
	}
	
	@Override
	public void setMonitoringData(long tookTime){
		repositoryService.setMonitoringData(repositoryService.getResponseStatistics(), tookTime);
	}
	
	@Override
	public void increaseThreadCount(){
		repositoryService.increaseThreadCount(repositoryService.getResponseStatistics());
	}
	
	@Override
	public void deceaseThreadCount(){
		repositoryService.decreaseThreadCount(repositoryService.getResponseStatistics());
	}

	public PreparedStatement getPsUpdateACKN() {
		return psUpdateACKN;
	}

	public void setPsUpdateACKN(PreparedStatement psUpdateACKN) {
		this.psUpdateACKN = psUpdateACKN;
	}

	public PreparedStatement getPsUpdateRECT() {
		return psUpdateRECT;
	}

	public void setPsUpdateRECT(PreparedStatement psUpdateRECT) {
		this.psUpdateRECT = psUpdateRECT;
	}
	
	/**
	 * Static setter, so the value applies to every instance at once.
	 */
	public static void setCurrentDbmsName(String DbmsName){
		currentDbmsName = DbmsName;
	}
}
