/*
 * Applies client-side edits from the dataset RELI_DATASET_SEARCH_MESSAGE to the user-message
 * table. Rows of type 1 become inserts, rows of type 2 become state updates by id, and rows
 * removed on the client become deletes by id. All statements run on one pooled connection with
 * auto-commit off and are committed once at the end. SQL is produced by String.format over
 * templates from WebManagementCommon after single quotes in each value are doubled. The first
 * failing statement is reported through errorMessageSend and the method returns without
 * committing.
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

public class ReliableMessageSave extends HttpServlet {
	DBCPService dbcpService = null;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Holds the caller's address for the current thread so the update and delete helpers can tag
	 * their debug logs without receiving the request.
	 */
	private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();

	public ReliableMessageSave(DBCPService inDbcpService) {
		dbcpService = inDbcpService;
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) {
		String remoteAddrPort = req.getRemoteAddr() + ":" + req.getRemotePort();
		requestAddrPort.set(remoteAddrPort);
		Connection dbCon = null;
		PlatformData reqPlatformData;

		HttpPlatformRequest request = new HttpPlatformRequest(req);

		try {
			// receiveData must succeed before getData can return the parsed request.
			request.receiveData();
		} catch (PlatformException e) {
			logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "PlatformException");

			return;
		}
		reqPlatformData = request.getData();
		logger.debug("[WebManager ReliableMessageSave " + remoteAddrPort + "] : reqPlatformData : "
				+ reqPlatformData.saveXml());
		VariableList variableList = reqPlatformData.getVariableList();
		try {
			dbCon = dbcpService.getConnection();
			// With auto-commit off, every insert, update and delete below becomes visible only at
			// the single commit after both loops.
			if (dbCon.getAutoCommit()) {
				dbCon.setAutoCommit(false);
			}
		} catch (SQLException e1) {
			logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e1);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "SQLException");

			return;
		} catch (Exception e) {
			logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "Exception");

			return;
		}

		// The client must send its edits under exactly this dataset name.
		DataSet dsSave = reqPlatformData.getDataSet("RELI_DATASET_SEARCH_MESSAGE");

		int i = 0;

		String id = null;
		String userID = null;
		String topicType = null;
		String topicID = null;
		String readTime = null;
		String sentTime = null;
		String expirationTime = null;
		String messageState = null;

		// Only row types 1 and 2 (inserted and updated, per the inline notes) produce SQL; rows of
		// any other type are passed over.
		for (i = 0; i < dsSave.getRowCount(); i++) {
			int dsRowType = dsSave.getRowType(i);
			if (dsRowType == 1) { // inserted row
				// Eight columns are read by position, but the insert uses only userID, topicType
				// and topicID, and it stamps its own time from getToDayDate.
				id = dsSave.getString(i, 0);
				userID = dsSave.getString(i, 1);
				topicType = dsSave.getString(i, 2);
				topicID = dsSave.getString(i, 3);
				readTime = dsSave.getString(i, 4);
				sentTime = dsSave.getString(i, 5);
				expirationTime = dsSave.getString(i, 6);
				messageState = dsSave.getString(i, 7);

				try {
					String sql = makeInsertValueQueur(userID, topicType, topicID);
					runInsertQuery(dbCon, sql);
				} catch (SQLException e) {
					logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(),
							resp, dbCon, "SQLException");

					return;
				}
				logger.info("[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE insert");
			} else if (dsRowType == 2) { // updated row
				// An update needs only the row id from column 0 and the new state from column 6.
				id = dsSave.getString(i, 0);
				messageState = dsSave.getString(i, 6);

				try {
					runUpdateQuery(dbCon, id, messageState);
				} catch (SQLException e) {
					logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(),
							resp, dbCon, "SQLException");

					return;
				}
				logger.info("[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE update");
			}
		}

		// Removed rows are kept apart from the live rows, so deletes run after all inserts and
		// updates; the id is read from column 0.
		for (i = 0; i < dsSave.getRemovedRowCount(); i++) {
			String Id = dsSave.getRemovedStringData(i, 0);
			try {
				runDeleteQuery(dbCon, Id);
			} catch (SQLException e) {
				logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
						dbCon, "SQLException");

				return;
			}
			logger.info("[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE delete");
		}

		// This commit is reached only if every statement above succeeded, since each failure
		// returns earlier.
		if (dbCon != null) {
			try {
				dbCon.commit();
			} catch (SQLException e1) {
				logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e1);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
						dbCon, "SQLException");

				return;
			}
			try {
				dbCon.close();
			} catch (SQLException e1) {
				logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e1);
			}
		}

		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();

		varList.add(Variable.createVariable("ErrorCode", "0"));
		varList.add(Variable.createVariable("ErrorMsg", "Save Success"));

		HttpPlatformResponse response = new HttpPlatformResponse(resp);
		response.setData(platformData);
		logger.debug("[WebManager ReliableMessageSave " + remoteAddrPort + "] : platformResponse : "
				+ platformData.saveXml());
		try {
			response.sendData();
		} catch (PlatformException e1) {
			logger.error("[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e1);
		}
	}

	// Doubles single quotes so a value cannot close the quoted SQL literal.
	private static String escapeSqlValue(String value) {
		// Unlike a bare replace, a null value passes through as null, so String.format then writes
		// the text "null" into the statement.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Fills the insert template in order: user id, topic type, topic id, then the current
	 * timestamp.
	 */
	String makeInsertValueQueur(String UserId, String TopicType, String TopicId) {
		String[] UserID_TokenType_TokenId = new String[3];
		UserID_TokenType_TokenId[0] = escapeSqlValue(UserId);
		UserID_TokenType_TokenId[1] = escapeSqlValue(TopicType);
		UserID_TokenType_TokenId[2] = escapeSqlValue(TopicId);

		String insertSql = null;
		insertSql = String.format(WebManagementCommon.MESSAGE_INSERT_SQL, UserID_TokenType_TokenId[0],
				UserID_TokenType_TokenId[1], UserID_TokenType_TokenId[2], getToDayDate());

		return insertSql;
	}

	/**
	 * Executes the given SQL as is, so the caller must already have escaped any values; the
	 * statement is closed in the finally block.
	 */
	public void runInsertQuery(Connection dbCon, String sql) throws SQLException {
		String query = null;
		String sqlResult = null;

		query = sql;
		ResultSet result = null;
		Statement stmt = null;

		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		try {
			stmt = dbCon.createStatement();
			stmt.executeUpdate(query);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (result != null)
					result.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				throw e;
			}
		}
	}

	/**
	 * Returns the affected-row count followed by a suffix, for example "1 row deleted"; service
	 * ignores this value.
	 */
	public String runDeleteQuery(Connection dbCon, String id) throws SQLException {
		String sql = null;
		String sqlResult = null;

		sql = String.format(WebManagementCommon.MESSAGE_DELETE_SQL, escapeSqlValue(id));
		logger.debug("[WebManager ReliableMessageSave " + requestAddrPort.get() + "] : delete sql : " + sql);

		ResultSet result = null;
		Statement stmt = null;

		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		try {
			stmt = dbCon.createStatement();
			sqlResult = "" + stmt.executeUpdate(sql);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (result != null)
					result.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		sqlResult = sqlResult + " row deleted";

		return sqlResult;
	}

	/**
	 * Produces 14 digits: four-digit year, then month, day, 24-hour hour, minute and second, using
	 * the default time zone; a new formatter is created on each call.
	 */
	String getToDayDate() {
		long Time = System.currentTimeMillis();
		Date datetime = new Date(Time);

		SimpleDateFormat siFormat = new SimpleDateFormat();
		siFormat.applyPattern("yyyyMMddHHmmss");

		String strDatetime = siFormat.format(datetime);

		return strDatetime;
	}

	/**
	 * Fills the update template with the state first and the id second; it returns true whenever
	 * no SQLException is thrown, whatever the update count.
	 */
	boolean runUpdateQuery(Connection dbCon, String Id, String messageState) throws SQLException {
		String sql = null;
		String sqlResult = null;

		sql = String.format(WebManagementCommon.MESSAGE_UPDATE_SQL, escapeSqlValue(messageState), escapeSqlValue(Id));
		logger.debug("[WebManager ReliableMessageSave " + requestAddrPort.get() + "] : update sql : " + sql);

		ResultSet result = null;
		Statement stmt = null;

		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		try {
			stmt = dbCon.createStatement();
			sqlResult = "" + stmt.executeUpdate(sql);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (result != null)
					result.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				throw e;
			}
		}

		sqlResult = sqlResult + " row deleted";

		return true;
	}
}
