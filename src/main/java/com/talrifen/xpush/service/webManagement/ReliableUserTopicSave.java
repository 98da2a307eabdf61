/*
 * Applies a client's edited topic-subscription grid to the database in one transaction. The
 * request's RELI_DATASET_SEARCH dataset is read: rows marked as inserted or updated become INSERT
 * or UPDATE statements, and removed rows become DELETEs by ID. All of it is committed together at
 * the end. service drives the flow and calls the make and run helpers, which build SQL from
 * WebManagementCommon format strings with single quotes doubled and run it on the one connection
 * service opened. Any failure sends an error reply and returns before the commit, while a full
 * pass replies with ErrorCode 0.
 */
package com.talrifen.xpush.service.webManagement;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformRequest;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableUserTopicSave extends HttpServlet{
	
	/**
	 * Pool supplied through the constructor; service takes one connection from it per request.
	 */
	DBCPService dbcpService = null;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Holds the caller's address:port for the current thread, set at the start of service, so
	 * helper methods can tag their log lines without an extra parameter; one servlet instance
	 * serves all request threads, so a plain field would mix callers.
	 */
	private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();
	
	public ReliableUserTopicSave(DBCPService serviceDBCPService) {
		this.dbcpService = serviceDBCPService;
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response)
	{
		String remoteAddrPort = request.getRemoteAddr() + ":" + request.getRemotePort();
		requestAddrPort.set(remoteAddrPort);
		
		Connection dbCon = null;
		HttpPlatformRequest req = new HttpPlatformRequest(request);

		try
		{
			// Reads and parses the request body into PlatformData; if that fails no connection has
			// been taken yet, so dbCon is still null in the error reply.
			req.receiveData();
		} 
		catch (PlatformException e) 
		{
			logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "PlatformException");
			return;
		}
		
		PlatformData reqPlatformData = req.getData();
		logger.debug("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : reqPlatformData : " + reqPlatformData.saveXml());
		VariableList variableList = reqPlatformData.getVariableList();
		try {
			
			// Autocommit is switched off so the statements for all rows below stay in one
			// transaction, committed only after the last delete; an early return never reaches
			// that commit.
			dbCon = dbcpService.getConnection();
			if(dbCon.getAutoCommit())
				dbCon.setAutoCommit(false);
			
		}catch (SQLException e) {
			
			logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
			return;
		} catch (Exception e) {
			
			logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Exception");
			return;
		}
		
		// The row loop reads columns by position, so the dataset's column order must match the
		// list beside this line; RegisterDate at position 4 is never read, because the write time
		// comes from getToDayDate.
		DataSet dsSave = reqPlatformData.getDataSet("RELI_DATASET_SEARCH");	// ID, UserID, TopicType, TopicId, RegisterDate, Active
		
		for(int i = 0; i < dsSave.getRowCount(); i++) {
		
			// Row type 1 is handled as an insert and 2 as an update; rows of any other type are
			// skipped here.
			int dsRowType = dsSave.getRowType(i);
			
			if(dsRowType == 1) {	// insert
			
				String UserID = dsSave.getString(i, 1);
				String TopicType = dsSave.getString(i, 2);
				String TopicId = dsSave.getString(i, 3);
				String Active = dsSave.getString(i, 5);
								
				// Every field the insert needs must be present; one null stops the whole save, and
				// the error text names all four values.
				if(UserID == null || TopicType == null || TopicId == null || Active == null) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "UserID:" + UserID +", TopicType:"+ TopicType + ", TopicId:" + TopicId + ", Active:" + Active);
					return;
				}
				
				boolean activeCheck = false;
				// Active accepts only the exact strings Y or N, case-sensitive, so y or Yes is
				// rejected before any SQL runs for this row.
				if(Active.equals("Y") || Active.equals("N")) {
					activeCheck = true;
				}
				
				if(!activeCheck) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Active:" + Active);
					return;
				}
				
				
				try {

					// Statements from earlier rows have already run on dbCon by now; a failure
					// here returns without committing them.
					String sql = makeInsertValueQueur(UserID, TopicType, TopicId, Active);
					runInsertQuery(dbCon, sql);
				}catch (SQLException e) {
					
					logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
					return;
				}
				logger.info("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : T_TOPIC insert");
			}
			else if(dsRowType == 2) {	// update
				
				// An update also needs the row's ID at position 0, which selects the target row in
				// the update SQL.
				String Id = dsSave.getString(i, 0);
				String UserId = dsSave.getString(i, 1);
				String TopicType = dsSave.getString(i, 2);
				String TopicId = dsSave.getString(i, 3);
				String Active = dsSave.getString(i, 5);
				
				
				if(Id == null || UserId == null || TopicType == null || TopicId == null || Active == null) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Id:" + Id + ", UserID:" + UserId + ", TopicType:" + TopicType + ", TopicId:" + TopicId + ", Active:" + Active);
					return;
				}
				
				boolean activeCheck = false;
				if(Active.equals("Y") || Active.equals("N")) {
					activeCheck = true;
				}
				
				if(!activeCheck) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Active:" + Active);
					return;
				}

				try {
				
					// The boolean result is not checked; success means no SQLException was thrown.
					runUpdateQuery(dbCon, Id, UserId, TopicType, TopicId, Active);
				}catch (SQLException e) {
					
					logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
					return;
				}
				
				logger.info("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : T_TOPIC update");
			}
		}
		
		//removed row
		for(int i = 0; i < dsSave.getRemovedRowCount(); i++ ) {
			
			// Deleted rows are kept apart from the live rows and read by position; only the ID at
			// position 0 goes into the DELETE.
			String Id = dsSave.getRemovedStringData(i, 0);
			String UserId = dsSave.getRemovedStringData(i, 1);
			String TopicType = dsSave.getRemovedStringData(i, 2);
			String TopicId = dsSave.getRemovedStringData(i, 3);
			
			try {
			
				String sql = makeDeleteQuery(Id);
				logger.debug("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : delete sql : " + sql);
				runDeleteQuery(dbCon, sql);
			}catch (SQLException e) {
				
				logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
				return;
			}
			
			logger.info("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : T_TOPIC delete");
		}

		// Commit runs only after every row was applied; if commit or close throws, the error reply
		// is sent instead of the success reply.
		if(dbCon!=null) {
			try {
				
				dbCon.commit();
				dbCon.close();
			} catch (SQLException e) {
				
				logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
				return;
			}
		}

		// ErrorCode 0 with a message is the success reply; every failure path above goes through
		// errorMessageSend instead.
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		
		varList.add(Variable.createVariable("ErrorCode", "0"));
		varList.add(Variable.createVariable("ErrorMsg", "Save Success"));
		
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);
		
		logger.debug("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : platformResponse : " + platformData.saveXml());
		try
		{
			// If sending fails, nothing more can reach the client, so the error is only logged.
			platformResponse.sendData();
		} 
		catch (PlatformException e) 
		{
			logger.error("[WebManager ReliableUserTopicSave "+ remoteAddrPort +"] : exception occured." + e);			
		}
	}
	

	/**
	 * Builds the INSERT by filling T_TOPIC_INSERT_SQL's placeholders in order: user, topic type,
	 * topic ID, current timestamp, active flag; only the four text values pass through
	 * quoteLiteral.
	 */
	public String makeInsertValueQueur(String UserId, String TopicType, String TopicId, String Active) {

		String sql = null;
		sql = String.format(WebManagementCommon.T_TOPIC_INSERT_SQL, quoteLiteral(UserId), quoteLiteral(TopicType), quoteLiteral(TopicId), getToDayDate(), quoteLiteral(Active));
		logger.debug("[WebManager ReliableUserTopicSave "+ requestAddrPort.get() +"] : insert sql : " + sql);
		
		return sql;
	}
	
	/**
	 * Returns local time as a 14-digit yyyyMMddHHmmss string in the JVM's default time zone; a new
	 * SimpleDateFormat is made per call, so no formatter instance is shared between request
	 * threads.
	 */
	public String getToDayDate(){
        // 현재 날짜/시간 (long type) 가져오기
        long date = System.currentTimeMillis();

        // 현재 날짜/시간
        Date datetime = new Date(date);

        // 날짜/시간 포맷팅 클래스
        SimpleDateFormat siFormat = new SimpleDateFormat();

        siFormat.applyPattern("yyyyMMddHHmmss");
        
        String strDatetime = siFormat.format(datetime);

        return strDatetime;
    }
	
	/**
	 * Runs one write statement on the caller's connection, closes the statement in finally and
	 * rethrows any SQLException; committing is left to service.
	 */
	public void runInsertQuery(Connection dbCon, String sql) throws SQLException {

		String sqlResult = null;

		ResultSet result = null;
		Statement stmt = null;
		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		
		try {
			
			stmt = dbCon.createStatement();
			
			stmt.executeUpdate(sql);
			
		}catch (SQLException e) {

			throw e;
		}finally {
			
			try {
				if(result != null) {
					result.close();
				}
				if(stmt != null) {
					stmt.close();
				}

			}catch (SQLException e) {
				throw e;
			}
		}
	}
	
	/**
	 * Fills T_TOPIC_DELETE_SQL's single placeholder with the ID after its single quotes are
	 * doubled.
	 */
	public String makeDeleteQuery(String Id) {

		String sql = String.format(WebManagementCommon.T_TOPIC_DELETE_SQL, quoteLiteral(Id));
		
		
		return sql;
	}
	
	/**
	 * Returns the affected-row count as text, for example a count of 1 becomes "1 row deleted";
	 * the statement is closed in finally whether or not the update throws.
	 */
	public String runDeleteQuery(Connection dbCon, String sql) throws SQLException {

		String sqlResult = null;

		ResultSet result = null;
		Statement stmt = null;
		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		
		try {
			
			stmt = dbCon.createStatement();
			
			sqlResult =  stmt.executeUpdate(sql) + "";
			
		}catch (SQLException e) {

			
			throw e;
		}finally {
			
			try {
				if(result != null) {
					result.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			}catch (SQLException e) {
				throw e;
			}
		}
		
		sqlResult += " row deleted";
		
		return sqlResult;
	}
	
	/**
	 * Formats T_TOPIC_UPDATE_SQL with the new values, a fresh timestamp and the ID last, then
	 * executes it; returns true whenever no SQLException is thrown, whatever the row count.
	 */
	boolean runUpdateQuery(Connection dbCon, String Id, String UserId, String TopicType, String TopicId, String Active) throws SQLException {

		String sql = null;
		String sqlResult = null;
		sql = String.format(WebManagementCommon.T_TOPIC_UPDATE_SQL, quoteLiteral(UserId), quoteLiteral(TopicType), quoteLiteral(TopicId), getToDayDate(), quoteLiteral(Active), quoteLiteral(Id));
		logger.debug("[WebManager ReliableUserTopicSave "+ requestAddrPort.get() +"] : update sql : " + sql);
		
		ResultSet result = null;
		Statement stmt = null;
		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		
		
		try {
			
			stmt = dbCon.createStatement();
			
			sqlResult =  stmt.executeUpdate(sql) + "";

			
		}catch (SQLException e) {

			
			throw e;
		}finally {
			
			try {
				if(result != null) {
					result.close();
				}
				if(stmt != null) {
					stmt.close();
				}

			}catch (SQLException e) {
				throw e;
			}
		}
		
		sqlResult += " row deleted";
		
		return true;
	}

	/**
	 * Doubles each single quote so a value can sit inside a quoted SQL literal, for example it's
	 * becomes it''s; a null value is returned as null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}


	
}
