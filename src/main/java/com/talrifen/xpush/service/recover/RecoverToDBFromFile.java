/*
 * Runs one recovery pass over the files in the recover directory and is scheduled repeatedly by
 * ScheduledRecover. Each file older than the period is read, parsed from JSON into a message, and
 * has its fail count raised by one. Once that count exceeds the limit, the file is copied to
 * recover_fail. Otherwise the message is wrapped and offered to the insert, select or update queue
 * according to its action. Files that were accepted, copied aside or had an unknown action are
 * deleted after the loop; files the queues refused stay for the next pass.
 */
package com.talrifen.xpush.service.recover;

import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.MarshallMessage;
import com.talrifen.xpush.service.repository.RepositoryQueueService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverToDBFromFile implements Runnable {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * A separate RecoverFile instance from the one held by RecoverService; both are used here only
	 * to list and read the recover directory.
	 */
	RecoverFile recoverFile;
	/**
	 * Doubles as the minimum age in milliseconds a file must reach before it is processed;
	 * ScheduledRecover copies its own period into this.
	 */
	long period;
	long recoverFailCount;

	
	private DBCPService dbcpService;
	private RepositoryQueueService insertMsgQueueService = null;
    private RepositoryQueueService updateMsgQueueService = null;
    private RepositoryQueueService selectMsgQueueService = null;
	
    /* 생성자 */
    public RecoverToDBFromFile() {
    	recoverFile = new RecoverFile();
    }

   public void run() {
	   
	   File file = null;
	   byte[] readFileData = null;
	   File files[] = null;
	   boolean isDeleteFile[] = null;
	   try {
		   logger.info("[Recover] From File start()");
		   
		   files = recoverFile.getListFilesFromRecoverDirectory();
		   // Always allocated, with length 0 when the listing is null, so the cleanup loop in the
		   // catch block can index it safely.
		   isDeleteFile = new boolean[files == null ? 0 : files.length];
		   
		   MarshallMessage marshall = new MarshallMessage();
		   // One timestamp for the whole pass, so every file is aged against the same instant.
		   long currentTime = System.currentTimeMillis();
		   
		   if (files != null)
		   {
			   for (int i =0; i< files.length; i++) {
				   file = files[i];

				   if(!chekTimeRecover(file, currentTime))
					   continue; // 파일이 있으나 파일이 생성된지 일정시간이 지나지 않았다. (RecrovPeriod에 설정된값으로 파일생성시간과 현재시간을 비교함.)
				   // 파일 읽기
				   readFileData = recoverFile.readRecoverFile(file);
				   logger.debug("Recover file Name=" + file.getName() + " Data=" + new String(readFileData));
				   
				   // The bytes are decoded with the platform default charset, both here and in the
				   // log line above.
				   XPMessageData retMsg = marshall.unmarshallingMessageFromJSON(new String(readFileData));
				   retMsg.setRecoverFailCount(retMsg.getRecoverFailCount()+1);
				   
				   // The file's stored count plus one is compared. With a limit of 3, a stored
				   // count of 3 becomes 4 and the file is moved; a stored count of 2 becomes 3 and
				   // the file is retried.
				   if (retMsg.getRecoverFailCount() > recoverFailCount) {
						String recoverDir = System.getProperty("xpush.home") + "/recover_fail";
						
						File target = new File(recoverDir + "/" + file.getName()); 
						copyFileUsingApacheCommonsIO(file, target);
						
				        // The copy has finished by now, so deleting the original at the end of the
				        // pass completes the move.
				        isDeleteFile[i] = true;   // recover error 디렉토리로 move할 Flag
				        logger.debug("Recover File move to recover_fail folder:"+ file.getName() +" (RecoverFailCount:" +retMsg.getRecoverFailCount() + ")");
				        continue;
				   } 
				   
				   PublishableMessage pubMsg = new PublishableMessage(retMsg);

				   // RELI goes to the insert queue, REQD to the select queue, and both RECT and
				   // ACKN to the update queue.
				   if(retMsg.getAction() == Constants.Action.RELI) {
					   isDeleteFile[i] = putQueue(insertMsgQueueService, pubMsg);
				   } else if(retMsg.getAction() == Constants.Action.REQD) {
					   isDeleteFile[i] = putQueue(selectMsgQueueService, pubMsg);
				   } else if(retMsg.getAction() == Constants.Action.RECT) {
					   isDeleteFile[i] = putQueue(updateMsgQueueService, pubMsg);
				   } else if(retMsg.getAction() == Constants.Action.ACKN) {
					   isDeleteFile[i] = putQueue(updateMsgQueueService, pubMsg);
				   } else {
						logger.error("Action does Not Defined\n"+retMsg);
						// Unknown actions are flagged too, so an unroutable file is deleted rather
						// than retried on every pass.
						isDeleteFile[i] = true;
				   }
				   
				   if (isDeleteFile[i])
					   logger.debug("Success! Put a Queue a PublishableMessage"+ pubMsg);
				   else 
					   logger.debug("Fail! Put a Queue a PublishableMessage"+ pubMsg);
			   }

			   // Deletion waits until every file has been routed, so one pass never removes a file
			   // before its message has been handled.
			   for (int i =0; i< files.length; i++) {
				   if (isDeleteFile[i]) {
					   File deleteFile = files[i];
					   deleteFile.delete();	
				   }
			   }
		   }
	   } catch  (Exception e) {
		   //Recover File Format Error인 경우
		   logger.error("RecoverToDBFromFile : exception occured. file =" + (file == null ? null : file.getName()) + " fileData=[ " + (readFileData == null ? null : new String(readFileData)) + "]", e); 
		   
		   // Any exception ends the whole pass. The current file is deleted, along with the files
		   // flagged earlier in this pass.
		   if (file != null && !file.delete())
			   logger.error("Delete fail a wrong file.  file=" +file.getAbsolutePath());
		   
		   if (files != null && isDeleteFile != null) {
			   for (int i =0; i< files.length; i++) {
				   if (isDeleteFile[i])
					   files[i].delete();
			   }
		   }
		   
	   } 	  

   }
   
  /**
   * FileUtils.copyFile overwrites an existing file at dest with the same name.
   */
  private static void copyFileUsingApacheCommonsIO(File source, File dest) throws IOException {
		FileUtils.copyFile(source, dest);
  }
	   
   /**
    * Offers only while capacity remains; false from either check keeps the file for the next pass.
    */
   private boolean putQueue(RepositoryQueueService queue, PublishableMessage pubMsg) {

		if(queue.remainingCapacity() >0)
			return queue.offer(pubMsg);
		
		return false;
   }
   
   private List<PublishableMessage> makePublishableMessage(XPMessageData retMsg) {

	   List<PublishableMessage> msgList = new ArrayList<PublishableMessage>();
	   PublishableMessage pubMsg = new PublishableMessage(retMsg);
	   msgList.add(pubMsg);

	   return msgList;
   }
   
   // 정해놓은 주기에 수행한다.
   private boolean chekTimeRecover(File file, long checkTime) {
	   // File.lastModified returns 0 when the file is gone or cannot be read, so such files are
	   // skipped.
	   long lastModified =file.lastModified();
	   if(lastModified ==0)
		   return false; //파일이 없다.
	   
	   //설정된 주기가 지났는가 확인
	   long waitMileSec = checkTime -lastModified;

	   // With period 10000, a file modified 12000 ms before checkTime passes; one modified exactly
	   // 10000 ms before does not, because the comparison is strict.
	   if(waitMileSec > period)
		   return true;
	   
	   return false;	   
   }

   public long getPeriod() {
	   return period;
   }

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getRecoverFailCount() {
		return recoverFailCount;
	}

	public void setRecoverFailCount(long recoverFailCount) {
		this.recoverFailCount = recoverFailCount;
	}


	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}


	public void setInsertMsgQueueService(RepositoryQueueService repositoryQueueService) {
		insertMsgQueueService = repositoryQueueService;
	}


	public void setUpdateMsgQueueService(RepositoryQueueService repositoryQueueService) {
		this.updateMsgQueueService = repositoryQueueService;
	}


	public void setSelectMsgQueueService(RepositoryQueueService repositoryQueueService) {
		this.selectMsgQueueService = repositoryQueueService;
	}

}
