package com.talrifen.xpush.service.recover;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.repository.MarshallMessage;
import com.talrifen.xpush.service.repository.util.DateUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @(#) Recover 디렉토리에 재전송시 필요한 파일을 생성하고 관리한다.
 * xpush.home 디렉토리를 기준으로 하단에 recover 디렉토리를 두고, 여기에 업무처리가 실패한 전송이력을 저장한다.
 * recover 디렉토리에서 파일을 읽어 재전송할 수 있도록 다른 모듈에 제공하는 메소드를 갖는다.
 */
public class RecoverFile {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	int MSG_ACTION_TYPE_SIZE = 4;
	int MSG_VALUE_LENGTH = 4;
	
	public static final String RECOVERY_FILE_EXT = ".dat";
	public static final String RECOVERR_PATH = "/recover";
	public static final String RECOVERR_FAIL_PATH = "/recover_fail";
	
	/**
	 * @(#) Recover 디렉토리에 대한 필터
	 * 파일 확장자가 ".dat"인  파일만 Recover 디렉토리 내에서 허용
	 */
	class RecoverFilenameFilter implements FileFilter {
		public boolean accept(File pathname) {
			return pathname.getName().endsWith(RECOVERY_FILE_EXT);
		}
	}
	
	final String xpushHome = System.getProperty("xpush.home");
	FileFilter filter = new RecoverFilenameFilter();

	public void release() {
		filter = null;
	}
	
	/**
	 * @(#) Recover 디렉토리 파일객체 반환
	 */
	public File getRecoverDirectory() {
		String recoverDir  = xpushHome + RECOVERR_PATH;
		File dir = new File(recoverDir);
		return dir;
	}
	
	public File getRecoverFailDirectory() {
		String recoverFailDir  = xpushHome + RECOVERR_FAIL_PATH;
		File dir = new File(recoverFailDir);
		return dir;
	}	
	
	/**
	 * @(#)Recover 디렉토리 생성
	 */
	public void makeRecoverDirectory() {
		File dir = getRecoverDirectory();
		if(dir.exists() == false) {
			dir.mkdir();
		}
	}
	
	public void makeRecoverFailDirectory() {
		File dir = getRecoverFailDirectory();
		if(dir.exists() == false) {
			dir.mkdir();
		}
	}	

	
	/**
	 * @(#) Recover 디렉토리 내에 필터를 통과한 파일 목록을 배열로 전달
	 * 디렉토리가 없으면 null을 반환
	 */	
	public File[] getListFilesFromRecoverDirectory() {
		File dir = getRecoverDirectory();
		File[] files = null;
		if(dir.exists()) {
			files = dir.listFiles(filter);
		}
		return files;
	}
	
	
	/**
	 * @(#) 전송이력메시지를 기반으로 Recover 디렉토리내에 지정한 이름으로 파일을 생성한다.
	 * MessageData msg : 전송 실패한 메시지
	 */	
	public void makeRecoverFile(XPMessageData msg) {

		String fileName =  getFileName(msg.getActionString(msg.getAction()));
		File file = new File(fileName);	 
		FileOutputStream fileOut = null;
		
		try {
			fileOut= new FileOutputStream(file);
			
			MarshallMessage marshall = new MarshallMessage();
			String str = marshall.marshallingMessage(msg);
			fileOut.write(str.getBytes());
			fileOut.flush();
			fileOut.close();
		
			logger.error("Make File Done : Message ID ="+msg.getMessageId() + " File Name ="+fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}	

	
	/**
	 * @(#) 전송이력메시지리스트를 기반으로 Recover 디렉토리내에 생성할 파일이름을 만들고 파일로 전송이력메시지내용을 기록한다.
	 * List<MessageData> msgList : 전송 실패한 메시지 목록
	 */	
	public void makeRecoverFiles(List msgList) {
		MarshallMessage marshall = new MarshallMessage();
		for(int i = 0 ; i < msgList.size() ; i++) { 
			if(msgList.get(i) instanceof PublishableMessage == true) {
				XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
	            marshall.marshallingMessage(msg);
	            makeRecoverFile(msg);
			}
		}

	}	
	
	/**
	 * @(#) Recover 디렉토리내 파일을 읽어와서 바이트배열로 만들어 전달한다.
	 * @param File file : 읽기 대상인 파일
	 * return byte[] : 전송할 데이터가 담긴 바이트배열
	 */	
	public byte[] readRecoverFile(File file) {
		FileInputStream fileInput = null;
		try {  
		    fileInput = new FileInputStream(file);  
		    long fileSize = file.length();		    
		    byte[] data = new byte[(int)fileSize];
		    int readedByte = IOUtil.read(fileInput, data, 0, (int)fileSize);
		    fileInput.close(); 
		    
		    if(readedByte != fileSize) {
		    	return null;
		    }

		    return data;
		} catch (FileNotFoundException e) {  
		    e.printStackTrace();  
		    return null;
		} catch (IOException e) {  
		    e.printStackTrace();
		    return null;
		} finally {
			if(fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void makeRecoverFileToJSON(XPMessageData msg) {
		String fileName =  getFileName(msg.getActionString(msg.getAction()));
		File file = new File(fileName);	 
		FileOutputStream fileOut = null;
		
		try {
			fileOut= new FileOutputStream(file);
			
			MarshallMessage marshall = new MarshallMessage();
			String str = marshall.marshallingMessageToJSON(msg);
			fileOut.write(str.getBytes());
			fileOut.flush();
		
			logger.error("Make File Done : Message ID ="+msg.getMessageId() + " File Name ="+fileName);
			
		} catch (FileNotFoundException e) {
			logger.error("Occured FileNotFoundException " + e);
		} catch (IOException e) {
			logger.error("Occured IOException " + e);
		} catch (Exception e) {
			logger.error("Occured Exception " + e);
		} finally {
			if(fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					logger.error("Occured IOException " + e);
				}
			}
		}
	}
	
	public Map<String, Object> readRecoverFileFromJSON(File file) {
		ObjectMapper mapper = new ObjectMapper();
		FileInputStream fileInput = null;
		
		try {  
		    fileInput = new FileInputStream(file);
		    return mapper.readValue(fileInput, new TypeReference<HashMap<String, Object>>(){});
		    
		} catch (FileNotFoundException e) {  
		    e.printStackTrace();  
		} catch (IOException e) {  
		    e.printStackTrace();
		} finally {
			if(fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	//
	// Generating Unique FileName
	//
	
    private static final ReentrantLock lock = new ReentrantLock();
    public static AtomicInteger atomicInt = new AtomicInteger();
    
    public static synchronized String generateFileName() {
        long currentMillSec = System.currentTimeMillis();
    	return DateUtil.getDateTimeString(currentMillSec) + "_" + (atomicInt.incrementAndGet());
    }
	
	/**
	 * @(#) Recover 디렉토리에 복구 파일을 생성할때 사용할 파일명을 전달한다.
	 * @String strAction : 복구 파일에 prefix로 사용할 액션명
	 * return String : 파일명
	 */	
	public String getFileName(String strAction) {
		String fileName = new StringBuilder().append(xpushHome).append(RECOVERR_PATH).append("/").append(strAction).append("_").append(generateFileName()).append(RECOVERY_FILE_EXT).toString();
		return fileName;
	}	

	/**
	 * @(#) ByteBuffer에 필드를 write한다. 
	 * @ByteBuffer bBuffer,byte[] field
	 */
	private void writeFieldToFile(ByteBuffer bBuffer, byte[] field) {
		bBuffer.put(field);
		bBuffer.putInt(field.length);
	}
	
	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}
	
}
