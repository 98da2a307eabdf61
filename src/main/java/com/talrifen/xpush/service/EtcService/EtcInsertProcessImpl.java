/*
 * Batched JDBC helper that inserts user id, message and device token rows into the TEST_INPUT
 * table over one Oracle connection. Calls must follow the order init, any number of insertBatch,
 * remainBatch, then close. init opens the connection and turns off auto-commit. insertBatch
 * prepares the statement on first use and queues rows, and remainBatch flushes whatever is still
 * queued. notiFailProcess does nothing.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class EtcInsertProcessImpl implements EtcProcessor{

	Connection conn = null; 
	PreparedStatement psmt = null;
	
	final int batchAtOnceCount = 1000;
	boolean batchCheck = false;
	
	public void init(){
		String URL = "jdbc:oracle:thin:@203.0.113.10:1521:xe";
		String id="xpush";
		String pw ="YOUR_DB_PASSWORD";

		try { 
			//DB 연결 
			Class.forName("oracle.jdbc.driver.OracleDriver"); 
			conn = DriverManager.getConnection(URL, id, pw); 
			if(conn.getAutoCommit()){
				// With auto-commit off, queued rows are stored only at the explicit commits in
				// insertBatch and remainBatch.
				conn.setAutoCommit(false);
			}
		} catch (ClassNotFoundException e) { 
			e.printStackTrace();
		} catch (SQLException e) { 
			// If connecting fails, conn stays null and later calls throw NullPointerException.
			e.printStackTrace();
		}
	}
	
	@Override
	public void notiFailProcess(String messageID, List<String> message, Topic topic, DeviceInfo deviceInfo)
			throws ProcessFailException {
	}

	
	public void insertBatch(String userId, String device,String message, int chckNum){
		
		String sql = "INSERT INTO TEST_INPUT(USER_ID,MESSAGE,DEVICE_TOKEN) VALUES(?,?,?)"; 
		
		try { 
			if(psmt == null){
				psmt = conn.prepareStatement(sql);
			}
			
			psmt.setString(1, userId);
			psmt.setString(2, message);
			psmt.setString(3, device);
			
			psmt.addBatch();
			// The counter is a value parameter, so the caller must keep track of it. A call
			// passing 999 reaches 1000, which executes and commits the batch. The reset to 0
			// changes only the local copy.
			chckNum = chckNum + 1;
			
				if(chckNum==batchAtOnceCount){
					batchCheck=true;
					chckNum=0;
					psmt.executeBatch();
					conn.commit();
				}
			
		} catch (SQLException e) { 
			e.printStackTrace();
		}
	}
	
	public void remainBatch(){
		
		{
			try {
				if(conn.getAutoCommit()){
					conn.setAutoCommit(false);
				}
				
				//배치 갯수 나머지 처리
				psmt.executeBatch();
				conn.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public void close(){
		try {
			
			psmt.close();
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
}
