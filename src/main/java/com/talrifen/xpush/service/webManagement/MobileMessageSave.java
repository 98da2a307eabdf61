/*
 * Applies a client's edits to the mobile message dataset inside one database transaction. service
 * decodes the platform request and takes a pooled connection with auto-commit off. It then runs
 * runUpdateQuery for each row of type 2 in MOBILE_DATASET_MESSAGE and runDeleteQuery for each
 * removed row, commits once, and answers with ErrorCode 0. Any failure along the way logs, hands
 * the response to WebManagementCommon.errorMessageSend and returns before the commit. The client
 * address stored in requestAddrPort lets the query helpers tag their debug logs.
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
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileMessageSave extends HttpServlet {
	DBCPService   dbcpService = null;
	private Logger 		logger          = LoggerFactory.getLogger(this.getClass());
	/**
	 * Holds the ip:port of the request the current thread is serving. One servlet instance handles
	 * concurrent requests, so a plain field would mix addresses between threads; the helpers read
	 * it only for log lines.
	 */
	private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();
	
	public MobileMessageSave(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		String remoteAddrPort = request.getRemoteAddr() + ":" + request.getRemotePort();
		requestAddrPort.set(remoteAddrPort);

		Connection dbCon = null;
		// The request must be decoded before getData. A decode failure is reported before any
		// connection is taken, so dbCon is still null when passed to the error sender.
		HttpPlatformRequest req = new HttpPlatformRequest(request);
		try {
			req.receiveData();
		} catch (PlatformException e) {
			logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "PlatformException");
			return;
		}
		PlatformData reqPlatformData = req.getData();
		logger.debug("[WebManager MobileMessageSave " + remoteAddrPort + "] : reqPlatformData : " + reqPlatformData.saveXml());
		VariableList variableList = reqPlatformData.getVariableList();
			
		try {
			dbCon = dbcpService.getConnection();
			// Auto-commit is switched off so every update and delete below lands in one
			// transaction, committed only after the last row succeeds. An early return on error
			// skips that commit.
			if(dbCon.getAutoCommit()) {
				dbCon.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
			return;
		} catch (Exception e) {
			logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Exception");
			return;
		}
		
		DataSet dsSave = reqPlatformData.getDataSet("MOBILE_DATASET_MESSAGE");

    // Only rows whose type is 2 are written back; type 1 and any other value are passed over.
    // Column 0 holds the id and column 11 the result value, matching the Id and Result columns the
    // search servlet emits.
    for(int i=0;i<dsSave.getRowCount();i++) {
      int dsRowType = dsSave.getRowType(i);
      if (dsRowType == 1) {
        // Do nothing
      } else if(dsRowType == 2) {
        String id = dsSave.getString(i,0);
        String result = dsSave.getString(i,11);
        try {
          runUpdateQuery(dbCon, id, result);
        } catch (SQLException e) {
          logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
          WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
          return;
        }				  
        logger.info("[WebManager MobileMessageSave " + remoteAddrPort + "] : T_NOTIFICATION update");
      }
    }
		
		String sqlResult = null;
		// Removed rows are read through the getRemoved accessors, apart from the live rows.
		// Columns 0 to 10 are all read, but only the id at column 0 reaches the delete.
		for(int i=0;i<dsSave.getRemovedRowCount();i++) {
			String id = dsSave.getRemovedStringData(i,0);
			String userId = dsSave.getRemovedStringData(i,1);
			String topicType = dsSave.getRemovedStringData(i,2);
			String topicId = dsSave.getRemovedStringData(i,3);
			String message = dsSave.getRemovedStringData(i,4);
			String checkDate = dsSave.getRemovedStringData(i,5);
			String deviceId = dsSave.getRemovedStringData(i,6);
			String os = dsSave.getRemovedStringData(i,7);
			String osVersion = dsSave.getRemovedStringData(i,8);
			String removed = dsSave.getRemovedStringData(i,9);
			String active = dsSave.getRemovedStringData(i,10);
			try {
        sqlResult = runDeleteQuery(dbCon, id);
      } catch (SQLException e) {
        logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
        WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
        return;
      }				  
			logger.info("[WebManager MobileMessageSave " + remoteAddrPort + "] : T_NOTIFICATION delete");
		}
		
		if(dbCon != null) {
			try {
				// A single commit covers the updates and deletes from both loops. It runs before
				// the success reply is built, so a commit failure sends the error reply instead.
				dbCon.commit();
				dbCon.close();
			} catch (SQLException e) {
				logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
				return;
			}
		}
		
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		varList.add(Variable.createVariable("ErrorCode", "0"));
		varList.add(Variable.createVariable("ErrorMsg", "Save Success"));
			
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);
		logger.debug("[WebManager MobileMessageSave " + remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
		
		try {
			platformResponse.sendData();
		} catch (PlatformException e) {
			logger.error("[WebManager MobileMessageSave " + remoteAddrPort + "] : exception occured." + e);
			return;
		}
	}

	// single quotes are doubled so the values cannot leave the SQL literal
	private static String escapeLiteral(String value) {
		// A null value is returned as null rather than as an empty string.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Formats NOTIFICATION_UPDATE_SQL with the escaped result value first and the escaped id
	 * second, and runs it on the caller's connection without committing. It returns true whenever
	 * executeUpdate does not throw, whatever the affected-row count. Any SQLException propagates
	 * to service, which sends the error reply.
	 */
	boolean runUpdateQuery(Connection dbCon, String id, String column_result) throws SQLException {
		String sql = null;
		String sqlResult = null;
		sql = String.format(WebManagementCommon.NOTIFICATION_UPDATE_SQL, escapeLiteral(column_result), escapeLiteral(id));
    logger.debug("[WebManager MobileMessageSave " + requestAddrPort.get() + "] : update sql : " + sql);

    ResultSet result = null;
    Statement stmt = null;
    List<String[]> list = new ArrayList<String[]>();
    String[] columnValue = null;

    try {
      stmt = dbCon.createStatement();
      sqlResult = stmt.executeUpdate(sql) + "";
    }catch(SQLException e) {
      throw e;
    } finally {
      try {
        // result is never assigned in this method, so only the statement is actually closed.
        if (result != null) { result.close(); }
        if (stmt != null) { stmt.close(); }
      }catch(SQLException e) {
        throw e;
      }
    }
    sqlResult += " row deleted";
    return true;
  }
	
	/**
	 * Deletes by id using NOTIFICATION_DELETE_SQL and returns the affected-row count as text; for
	 * example, an executeUpdate result of 1 gives "1 row deleted". The caller's transaction
	 * decides whether the delete is kept.
	 */
	public String runDeleteQuery(Connection dbCon, String id) throws SQLException {
		String sql = null;
		String sqlResult = null;
		sql = String.format(WebManagementCommon.NOTIFICATION_DELETE_SQL, escapeLiteral(id));
    logger.debug("[WebManager MobileMessageSave " + requestAddrPort.get() + "] : delete sql : " + sql);
    
    ResultSet result = null;
    Statement stmt = null;
    List<String[]> list = new ArrayList<String[]>();
    String[] columnValue = null;

    try {
      stmt = dbCon.createStatement();
      sqlResult = stmt.executeUpdate(sql) + "";
    }catch(SQLException e) {
      throw e;
    } finally {
      try {
        if (result != null) { result.close(); }
        if (stmt != null) { stmt.close(); }
      }catch(SQLException e) {
        throw e;
      }
    }
    sqlResult += " row deleted";
    return sqlResult;
	}
}
