/*
 * Answers a paged search over mobile messages. service reads UserId, TopicType, TopicId, Index and
 * Limit from the request variables and turns the three filters into an SQL fragment with
 * makeMobileMessageWhereQueur. It counts all matches with runMobileMessageTotalCount and fetches
 * one page with runMobileMessageSelectQuery. The page goes back as MOBILE_DATASET_MESSAGE, whose
 * twelve columns match what the save servlet reads, and the paging state goes back as the one-row
 * MOBILE_DATASET_ETC with NextButton and PrevButton flags. Errors are logged, passed to
 * WebManagementCommon.errorMessageSend and end the call; the connection is committed and closed
 * only after a successful reply.
 */
package com.talrifen.xpush.service.webManagement;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.tx.HttpPlatformRequest;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.job.sql.plainSql;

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

public class MobileMessageSearch extends HttpServlet {
	DBCPService   dbcpService = null;
	private Logger 		logger          = LoggerFactory.getLogger(this.getClass());
	/**
	 * Per-thread copy of the caller's ip:port, used by the query helpers to tag debug logs. Each
	 * concurrent request on the shared servlet sees its own value.
	 */
	private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();
	
	public MobileMessageSearch(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		String remoteAddrPort = request.getRemoteAddr() + ":" + request.getRemotePort();
		requestAddrPort.set(remoteAddrPort);
		
		Connection dbCon = null;
		// A decode failure is reported while dbCon is still null.
		HttpPlatformRequest req = new HttpPlatformRequest(request);
		try {
			req.receiveData();
		} catch (PlatformException e) {
			logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "PlatformException");
			return;
		}
		PlatformData reqPlatformData = req.getData();
		logger.debug("[WebManager MobileMessageSearch " + remoteAddrPort + "] : reqPlatformData : " + reqPlatformData.saveXml());
		VariableList variableList = reqPlatformData.getVariableList();
			
		try {
			dbCon = dbcpService.getConnection();
			// Auto-commit is turned off just as in the save servlet. The commit and close at the
			// end run only if the reply was built and sent.
			if(dbCon.getAutoCommit()) {
				dbCon.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
			return;
		} catch (Exception e) {
			logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Exception");
			return;
		}
		
		// Each filter uses "*" to mean no restriction. Index is a zero-based page number and Limit
		// the page size, both parsed as int, so a null or non-numeric value raises
		// NumberFormatException, which the outer catch reports as "Exception".
		String UserId = variableList.getString("UserId");
		String TopicType = variableList.getString("TopicType");
		String TopicId = variableList.getString("TopicId");
		String Index = variableList.getString("Index");
		String Limit = variableList.getString("Limit");
		
		List<String[]> list = null;
		String[] columnValue = null;
		try {
			String whereQuery = makeMobileMessageWhereQueur(UserId, TopicType, TopicId);
			// The count uses the same where fragment as the page query, so TotalCount and the page
			// describe the same set of matching rows.
			int totalCount = runMobileMessageTotalCount(dbCon, whereQuery);
			list = runMobileMessageSelectQuery(dbCon, whereQuery, Integer.parseInt(Index), Integer.parseInt(Limit));

			DataSet dataSetSearch = new DataSet();
			dataSetSearch.setName("MOBILE_DATASET_MESSAGE");
			dataSetSearch.addColumn("Id",			PlatformDataType.STRING);
			dataSetSearch.addColumn("UserId",		PlatformDataType.STRING);
			dataSetSearch.addColumn("TopicType",	PlatformDataType.STRING);
			dataSetSearch.addColumn("TopicId",		PlatformDataType.STRING);
			dataSetSearch.addColumn("Message",		PlatformDataType.STRING);
			dataSetSearch.addColumn("CheckDate",	PlatformDataType.STRING);
			dataSetSearch.addColumn("DeviceId",		PlatformDataType.STRING);
			dataSetSearch.addColumn("OS",			PlatformDataType.STRING);
			dataSetSearch.addColumn("OS_VERSION",	PlatformDataType.STRING);
			dataSetSearch.addColumn("Removed",		PlatformDataType.STRING);
			dataSetSearch.addColumn("Active",		PlatformDataType.STRING);
			dataSetSearch.addColumn("Result", PlatformDataType.STRING);
			
			int row;
			// Every selected row must carry at least 12 columns. Values are copied by position
			// into the column order declared above.
			for(int i=0;i<list.size();i++) {
				columnValue = list.get(i);
				row = dataSetSearch.newRow();
				dataSetSearch.set(row,0, columnValue[0]);
				dataSetSearch.set(row,1, columnValue[1]);
				dataSetSearch.set(row,2, columnValue[2]);
				dataSetSearch.set(row,3, columnValue[3]);
				dataSetSearch.set(row,4, columnValue[4]);
				dataSetSearch.set(row,5, columnValue[5]);
				dataSetSearch.set(row,6, columnValue[6]);
				dataSetSearch.set(row,7, columnValue[7]);
				dataSetSearch.set(row,8, columnValue[8]);
				dataSetSearch.set(row,9, columnValue[9]);
				dataSetSearch.set(row,10, columnValue[10]);
				dataSetSearch.set(row,11, columnValue[11]);
			}
			
			row = 0;
			DataSet dataSetSearchEtc = new DataSet();
			dataSetSearchEtc.setName("MOBILE_DATASET_ETC");
			dataSetSearchEtc.addColumn("Index",			PlatformDataType.STRING);
			dataSetSearchEtc.addColumn("TotalCount",	PlatformDataType.STRING);
			dataSetSearchEtc.addColumn("NextButton",	PlatformDataType.STRING);
			dataSetSearchEtc.addColumn("PrevButton",	PlatformDataType.STRING);
			row = dataSetSearchEtc.newRow();
			// The values go into row 0, the only row of this dataset, and Index is echoed back as
			// sent.
			dataSetSearchEtc.set(0,0, Index);
			dataSetSearchEtc.set(0,1, totalCount);
			
			int reIndex	=	Integer.parseInt(Index);
			int reLimit	=	Integer.parseInt(Limit);
			int reIndexCompare		= 	reIndex*reLimit;
			int reToIndexCompare	=	reIndexCompare+reLimit;
			// A Limit of 0 makes this division throw ArithmeticException, which the generic catch
			// reports before anything has been sent.
			int reTotal				=	totalCount/reLimit;
			int reTotalCompare		=	totalCount%reLimit;
			
			// NextButton is "1" when the current page ends before the last match. With 25 matches
			// and Limit 10, Index 1 ends at 20, which is below 25, so the flag is "1". Index 2
			// ends at 30; 25/10 = 2 equals the index and 25 <= 30, so the flag is "0". With 10
			// matches and Limit 10, Index 0 ends at 10, and 10/10 = 1 differs from 0, so the last
			// branch gives "0".
			if(reToIndexCompare<totalCount) {
				dataSetSearchEtc.set(0,2, "1");
			}else if(reIndex == reTotal) {
				if(totalCount <= reToIndexCompare) {
					dataSetSearchEtc.set(0,2, "0");
				}else {
					dataSetSearchEtc.set(0,2, "1");
				}
			}else {
				dataSetSearchEtc.set(0,2, "0");
			}
			
			
			// PrevButton is "1" on every page after the first.
			if(reIndex!=0) {
				dataSetSearchEtc.set(0,3, "1");
			}else {
				dataSetSearchEtc.set(0,3, "0");
			}

			PlatformData platformData = new PlatformData();
			VariableList varList = platformData.getVariableList();
			varList.add(Variable.createVariable("ErrorCode", "0"));
			varList.add(Variable.createVariable("ErrorMsg", "search success"));
			
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);		
			platformData.addDataSet(dataSetSearch);
			platformData.addDataSet(dataSetSearchEtc);
			platformResponse.setData(platformData);
			logger.debug("[WebManager MobileMessageSearch " + remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
			
			try {
				// A send failure is turned into an error reply and returns before the commit
				// below.
				platformResponse.sendData();
			} catch (PlatformException e) {
				logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "PlatformException");
				return;
			}
		} catch (SQLException e) {
			logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
			return;
		} catch (Exception e) {
			logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Exception");
			return;
		}
		
		if(dbCon != null) {
			try {
				// The commit runs after the reply has gone out. The queries here only read; the
				// commit ends the transaction before close.
				dbCon.commit();
				dbCon.close();
			} catch (SQLException e) {
				logger.error("[WebManager MobileMessageSearch " + remoteAddrPort + "] : exception occured." + e);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
				return;
			}
		}
	}
	
	/**
	 * Builds an SQL fragment of the form " and <column>='value'" for each filter that is not "*",
	 * in the order user, topic type, topic id, and returns null when all three are "*". For
	 * example, UserId "u1", TopicType "*" and TopicId "t'1" give " and mobile.USER_ID='u1' and
	 * notification.TOPIC_ID='t''1'". The check flag decides whether to start the string or append
	 * to it, since appending to the initial null would produce "null and ...". All three arguments
	 * must be non-null.
	 */
	String makeMobileMessageWhereQueur(String UserId, String TopicType, String TopicId) {
		String whereQuery = null;
		boolean check = false;
		
		// single quotes are doubled so the values cannot leave the SQL literal
		if(!UserId.equals("*")) {
			whereQuery = " and mobile.USER_ID='"+UserId.replace("'", "''")+"'";
			check = true;
		}
		if(!TopicType.equals("*")) {
			if(check) {
				whereQuery += " and notification.TOPIC_TYPE='"+TopicType.replace("'", "''")+"'";
			}else {
				whereQuery = " and notification.TOPIC_TYPE='"+TopicType.replace("'", "''")+"'";
				check = true;
			}
		}
		if(!TopicId.equals("*")) {
			if(check) {
				whereQuery += " and notification.TOPIC_ID='"+TopicId.replace("'", "''")+"'";
			}else {
				whereQuery = " and notification.TOPIC_ID='"+TopicId.replace("'", "''")+"'";
				check = true;
			}
		}
		
		return whereQuery;
	}
	
	/**
	 * Appends the fragment, if any, to NOTIFICATION_COUNT_SELECT_SQL and reads the first value of
	 * the first returned row as the count. That value must come back as a String, since it is cast
	 * before being parsed as long and narrowed to int. No rows yields 0.
	 */
	public int runMobileMessageTotalCount(Connection dbCon, String whereQuery) throws SQLException {
		String sql = null;
		if(whereQuery != null) {
			sql = WebManagementCommon.NOTIFICATION_COUNT_SELECT_SQL + whereQuery;
		}else {
			sql = WebManagementCommon.NOTIFICATION_COUNT_SELECT_SQL;
		}
			

		plainSql selectSql = new plainSql();
		List<List> list = selectSql.selectExecute(dbCon, sql);
		if(list.size()>0){
			List row = list.get(0);
			logger.debug("[WebManager MobileMessageSearch " + requestAddrPort.get() + "] : select count : " + Long.parseLong((String) row.get(0)));
			return (int) Long.parseLong((String) row.get(0));
		}
		return 0;
	}
	
	/**
	 * Runs NOTIFICATION_DATA_SELECT_SQL plus the fragment and pages in memory. Every matching row
	 * is read from the result set, but only rows whose position falls in [index*limit,
	 * index*limit+limit) are copied.
	 */
	public List<String[]> runMobileMessageSelectQuery(Connection dbCon, String whereQuery, int index, int limit) throws SQLException {
		String sql = null;
		sql = WebManagementCommon.NOTIFICATION_DATA_SELECT_SQL;
		if(whereQuery != null) {
			sql += whereQuery;
		}
		
		logger.debug("[WebManager MobileMessageSearch " + requestAddrPort.get() + "] : select sql : " + sql);
		
		ResultSet result = null;
		Statement stmt = null;
		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		try {
			stmt = dbCon.createStatement();
			result = stmt.executeQuery(sql);
			
			// only rows of the requested page are kept
			int check = 0;
			int count = 0;
			// For example, index 2 and limit 10 keep rows 20 through 29, counting from 0. Later
			// rows are still read but skipped, and an index past the end returns an empty list.
			int indexCompare		= 	index*limit;
			int toIndexCompare		=	indexCompare + limit;
			while(result.next()) {
				if(count>=indexCompare && count<toIndexCompare) {
					// Each kept row becomes a String array sized by the column count, with JDBC's
					// 1-based columns stored at 0-based positions.
					columnValue = new String[result.getMetaData().getColumnCount()];
					for(int j=0;j<result.getMetaData().getColumnCount();j++) {
						columnValue[j] = result.getString(j+1);
					}
					list.add(columnValue);
					check++;
				}
				count++;
			}
		}catch(SQLException e) {
			throw e;
		} finally {
			try {
				// Both objects are closed even when the query fails. A failure while closing
				// replaces any earlier exception as the one thrown.
				if (result != null) { result.close(); }
				if (stmt != null) { stmt.close(); }
			}catch(SQLException e) {
				throw e;
			}
		}
		
		return list;
	}
}
