/*
 * Cron4j task that removes t_notification rows whose message has expired or no longer exists in
 * t_message. execute formats the current time as yyyyMMddHHmmss and passes it to
 * findExpiredNotification. That method walks every notification's MESSAGE_ID on one pooled
 * connection, looks up the message's EXPIRATION_DATE and calls deleteNotification when the date is
 * not later than now. deleteCount sums the rows deleted in one run and is logged and reset at the
 * end. setDbcpService must be called before the task runs.
 */
import com.talrifen.xpush.service.dbConPool.DBCPService;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteExpiredNotificationTask extends Task {
	private DBCPService dbcpService;
	private Logger logger = LoggerFactory.getLogger(getClass());
	private int deleteCount = 0;
	
	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}
	
	@Override
	public void execute(TaskExecutionContext context) throws RuntimeException {
		logger.info("Start " + getClass().getName());
		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String today = format.format(cal.getTime());
			
			findExpiredNotification(today);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void findExpiredNotification(String today) {	
		String sql = " SELECT MESSAGE_ID FROM t_notification ";
		String expireDateSql = "SELECT EXPIRATION_DATE FROM t_message WHERE MESSAGE_ID = ?  ";
		
		Connection conn = null;
		PreparedStatement selectMessageID = null;
		PreparedStatement selectExpireDate = null;
		ResultSet messageIdResult = null;
		ResultSet expireDateResult = null;
		
		try {
			conn = dbcpService.getConnection();
			selectMessageID = conn.prepareStatement(sql);
			messageIdResult = selectMessageID.executeQuery();
			
			while(messageIdResult.next()) {
				String message_ID = messageIdResult.getString(1);
				
				selectExpireDate = conn.prepareStatement(expireDateSql);
				selectExpireDate.setString(1, message_ID);
				expireDateResult = selectExpireDate.executeQuery();
				
				if(expireDateResult.next()) {
					String expireDate = expireDateResult.getString(1);
					// The lookup statement is closed here because a new one is prepared for each
					// MESSAGE_ID.
					close(selectExpireDate, expireDateResult);
					
					// Both values are 14-digit yyyyMMddHHmmss strings, so a later time is a larger
					// number and the numeric comparison orders them by time. A null date never
					// expires. A non-numeric date throws NumberFormatException, which the outer
					// catch prints, and that ends the scan.
					if(expireDate != null && Long.parseLong(expireDate) <= Long.parseLong(today)) {
						deleteNotification(conn, message_ID);
					}
				}
				else
				{
					// notification whose message no longer exists
					close(selectExpireDate, expireDateResult);
					deleteNotification(conn, message_ID);
				}
			}
			
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			logger.info("Delete Expire Notification Count = " + deleteCount);
			deleteCount = 0;
			close(conn, selectMessageID, messageIdResult);
		}
	}

	public void deleteNotification(Connection conn, String messageID) {
		String sql = " DELETE FROM t_notification WHERE MESSAGE_ID = ? ";
		PreparedStatement deletetatement = null;
		
		try {
			deletetatement = conn.prepareStatement(sql);
			deletetatement.setString(1, messageID);
			
			// One MESSAGE_ID can have several notification rows, and all are deleted at once, so
			// count may exceed 1. A repeated ID later in the scan deletes 0 rows and adds nothing.
			int count = deletetatement.executeUpdate();
			if(count > 0)
			{
				deleteCount += count;
			}
		}
		catch (SQLException e) {
			logger.error("SQL = " + sql + ", Message: " + e.getMessage());
			
			try {
				// A rollback is attempted, and its own failure is ignored.
				conn.rollback();
			}
			catch (SQLException e1) { }
		}
		finally {
			close(deletetatement, null);
		}
	}
	
	public void close(PreparedStatement psmt, ResultSet rs) {
		try {
			if(psmt != null) 	{ psmt.close(); }
			if(rs != null) 		{ rs.close();   }
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes in reverse order of opening: result set, statement, then connection. All three sit in
	 * one try, so an exception on one skips the rest.
	 */
	public void close(Connection conn, PreparedStatement psmt, ResultSet rs) {
		try {
			if(rs != null) 		{ rs.close();   }
			if(psmt != null) 	{ psmt.close(); }
			if(conn != null)	{ conn.close(); }
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
