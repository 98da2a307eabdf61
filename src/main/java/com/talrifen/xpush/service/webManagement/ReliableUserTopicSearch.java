/*
 * Serves one page of topic-subscription rows that match the client's filters. service reads
 * UserId, TopicType, TopicId, Active, Index and Limit from the request variables, and
 * makeWhereQueur turns the four filters into a WHERE clause. runTotalCount counts all matches and
 * runSelectQuery returns only the requested page. The rows go back in a RELI_DATASET_SEARCH
 * dataset, the name the save servlet reads, with a second dataset carrying the page index, total
 * count and next/previous flags. Any exception, including a missing filter or a non-numeric Index
 * or Limit, becomes an error reply through WebManagementCommon.errorMessageSend.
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

public class ReliableUserTopicSearch extends HttpServlet{
	
	DBCPService dbcpService = null;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Caller's address:port for the current thread, set in service so runTotalCount can tag its
	 * log line.
	 */
	private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();
	
	public ReliableUserTopicSearch(DBCPService serviceDBCPService) {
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
			// On a parse failure no connection has been taken, so dbCon is null in the error
			// reply.
			req.receiveData();
		} 
		catch (PlatformException e) 
		{
			logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "PlatformException");
			return;
		}
		
		PlatformData reqPlatformData = req.getData();
		logger.debug("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : reqPlatformData : " + reqPlatformData.saveXml());
		
		VariableList variableList = reqPlatformData.getVariableList();
		
		try {
			
			// Autocommit is turned off, and the connection is committed and closed before the
			// reply is built, matching the save servlet's handling.
			dbCon = dbcpService.getConnection();
			if(dbCon.getAutoCommit())
				dbCon.setAutoCommit(false);
				
		}catch (SQLException e) {
			
			logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
			return;	
			
		} catch (Exception e) {
			
			logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Exception");
			return;	
		}
		
		// A value of * in any of the four filters means that column is not filtered; Index is a
		// zero-based page number and Limit the page size, both parsed as int below.
		String UserId = variableList.getString("UserId");
		String TopicType = variableList.getString("TopicType");
		String TopicId = variableList.getString("TopicId");
		String Active = variableList.getString("Active");
		String Index = variableList.getString("Index");
		String Limit = variableList.getString("Limit");
		
		List<String[]> list = null;
		try {

			String whereQuery = makeWhereQueur(UserId, TopicType, TopicId, Active);
			
			// The count uses the same WHERE clause as the page query, so TotalCount and the
			// returned rows always reflect one filter.
			int totalCount = runTotalCount(dbCon, whereQuery);
			list = runSelectQuery(dbCon, whereQuery, Integer.parseInt(Index), Integer.parseInt(Limit));

			DataSet dataSetSearch = new DataSet();
			dataSetSearch.setName("RELI_DATASET_SEARCH");
			dataSetSearch.addColumn("ID", PlatformDataType.STRING);
			dataSetSearch.addColumn("UserID", PlatformDataType.STRING);
			dataSetSearch.addColumn("TopicType", PlatformDataType.STRING);
			dataSetSearch.addColumn("TopicId", PlatformDataType.STRING);
			dataSetSearch.addColumn("RegisterDate", PlatformDataType.STRING);
			dataSetSearch.addColumn("Active", PlatformDataType.STRING);
			
			for(int i = 0; i < list.size(); i++) {
				
				// Values are copied by position, so the data select must return at least six
				// columns in the order ID, UserID, TopicType, TopicId, RegisterDate, Active.
				String[] columnValue = list.get(i);
				i = dataSetSearch.newRow();

				dataSetSearch.set(i, "ID", columnValue[0]);
				dataSetSearch.set(i, "UserID", columnValue[1]);
				dataSetSearch.set(i, "TopicType", columnValue[2]);
				dataSetSearch.set(i, "TopicId", columnValue[3]);
				dataSetSearch.set(i, "RegisterDate", columnValue[4]);
				dataSetSearch.set(i, "Active", columnValue[5]);
				
			}
			
			int i = 0;
			DataSet dataSetSearchEtc = new DataSet();
			dataSetSearchEtc.setName("RELI_DATASET_SEARCH_ETC");
			dataSetSearchEtc.addColumn("Index", PlatformDataType.STRING);
			dataSetSearchEtc.addColumn("TotalCount", PlatformDataType.STRING);
			
			dataSetSearchEtc.addColumn("NextButton", PlatformDataType.STRING);
			dataSetSearchEtc.addColumn("PrevButton", PlatformDataType.STRING);
			
			i = dataSetSearchEtc.newRow();
			dataSetSearchEtc.set(0, "Index", Index);
			dataSetSearchEtc.set(0, "TotalCount", totalCount);
			
			// Index 2 and Limit 10 give first 20 and second 30, the same window runSelectQuery
			// used; a Limit of 0 makes the division below throw ArithmeticException, which the
			// outer catch turns into an error reply.
			int index =	Integer.parseInt(Index);
			int limit = Integer.parseInt(Limit);
			int first = index * limit;
			int second = first + limit;
			
			// Together the branches below set NextButton to 1 only when second < totalCount: with
			// 25 rows and Limit 10, Index 1 gives second 20, so 1, while Index 2 gives second 30,
			// index equals pageCount 2 and 25 <= 30, so 0.
			int pageCount = totalCount/limit;
			int remainder = totalCount%limit;
			
			// enable the next button while rows remain after the current page
			if(second < totalCount) {
				dataSetSearchEtc.set(0, "NextButton", "1");
			}
			else if(index == pageCount) {
				if(totalCount <= second) {
					dataSetSearchEtc.set(0, "NextButton", "0");
				}
				else {
					dataSetSearchEtc.set(0, "NextButton", "1");
					
				}
			}
			else {
				dataSetSearchEtc.set(0, "NextButton", "0");
			}			

			// PrevButton is 1 on any page except Index 0.
			if(index != 0) {
				dataSetSearchEtc.set(0, "PrevButton", "1");
			}
			else {
				dataSetSearchEtc.set(0, "PrevButton", "0");
			}
			
			if(dbCon!=null) {
				try {
					// The commit only ends the read transaction; it happens before sending, so a
					// commit failure yields an error reply instead of the results.
					dbCon.commit();
					dbCon.close();
				} catch (SQLException e) {

					logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);			
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
					return;	
					
				}
			}

			PlatformData platformData = new PlatformData();
			VariableList varList = platformData.getVariableList();
			
			varList.add(Variable.createVariable("ErrorCode", "0"));
			varList.add(Variable.createVariable("ErrorMsg", "search success"));
			
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			
			
			platformData.addDataSet(dataSetSearch);
			platformData.addDataSet(dataSetSearchEtc);
			
			platformResponse.setData(platformData);
			
			logger.debug("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : platformResponse : " + platformData.saveXml());
			try
			{
				platformResponse.sendData();
			} 
			catch (PlatformException e) 
			{
				logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);		
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "PlatformException");
				return;	
			}
			
		}catch (SQLException e) {

			
			logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "SQLException");
			return;	
		} catch (Exception e) {

			
			logger.error("[WebManager ReliableUserTopicSearch "+ remoteAddrPort +"] : exception occured." + e);			
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, dbCon, "Exception");
			return;	
		}
	}
	
	/**
	 * Joins an equality test for each filter that is not *, in the order user, topic type, topic
	 * ID, active, with "and" between them and single quotes doubled inside values. For example, *,
	 * A, *, Y gives TOPIC_TYPE='A' and Active='Y'. Four * values return null, which both query
	 * methods treat as no WHERE clause; a null argument throws NullPointerException at its equals
	 * call.
	 */
	String makeWhereQueur(String UserId, String TopicType, String TopicId, String Active) {

		String whereQuery = null;
		boolean check = false;
		if(UserId.equals("*") == false) {
			whereQuery = "USER_ID='"+UserId.replace("'", "''")+"'";
			check = true;
		}
		
		if(TopicType.equals("*") == false){
			if(check) {
				whereQuery += " and TOPIC_TYPE='"+TopicType.replace("'", "''")+"'";
			}
			else {
				whereQuery = "TOPIC_TYPE='"+TopicType.replace("'", "''")+"'";
				check = true;
			}
		}

		if(TopicId.equals("*") == false){
			if(check) {
				whereQuery += " and TOPIC_ID='" + TopicId.replace("'", "''") + "'";
			}
			else {
				whereQuery = "TOPIC_ID='" + TopicId.replace("'", "''") + "'";
				check = true;
			}
		}
		if(Active.equals("*") == false) {
			if(check) {
				whereQuery += " and Active='"+Active.replace("'", "''")+"'";
			}
			else {
				whereQuery = "Active='"+Active.replace("'", "''")+"'";
				check = true;
			}
		}
		return whereQuery;
	}
	
	/**
	 * Appends the WHERE clause only when there is one, reads the count as a String from the first
	 * cell of the first result row, parses it as a long and narrows it to int, and returns 0 when
	 * plainSql yields no rows.
	 */
	public int runTotalCount(Connection dbCon, String whereQuery) throws SQLException {

		String sql = null;
		if(whereQuery != null) {
			sql = WebManagementCommon.T_TOPIC_COUNT_SELECT_SQL + " where " + whereQuery;
		}
		else {
			sql = WebManagementCommon.T_TOPIC_COUNT_SELECT_SQL;
		}
		
		plainSql selectSql = new plainSql();
		List<List> list = selectSql.selectExecute(dbCon, sql);
		List row;
		if(list.size() > 0) {
			
			 row = list.get(0);
			 logger.debug("[WebManager ReliableUserTopicSearch "+ requestAddrPort.get() +"] : select count : " + Long.parseLong((String)row.get(0)));	
			return (int)Long.parseLong((String)row.get(0));
		}
		
		return 0;
	}
	/**
	 * Runs the unpaged select and walks every result row, copying only positions from first
	 * (index*limit) up to but not including second; index 1 with limit 10 keeps rows 10 to 19.
	 * Each kept row becomes a String array sized to the result's column count, and the statement
	 * and result set are closed in finally.
	 */
	public List<String[]> runSelectQuery(Connection dbCon, String whereQuery, int index, int limit) throws SQLException {

		String sql = null;
		if(whereQuery != null) {
			sql = WebManagementCommon.T_TOPIC_DATA_SELECT_SQL + " where " + whereQuery;
		}
		else {
			sql = WebManagementCommon.T_TOPIC_DATA_SELECT_SQL;
		}

		ResultSet result = null;
		Statement stmt = null;
		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;
		
		try {
			stmt = dbCon.createStatement();

			result = stmt.executeQuery(sql);
			
			int check = 0;
			int i = 0;
			
			int first = index * limit;
			int second = first + limit;
			
			// keep only the rows of the requested page
			while (result.next())
			{

				if(i >= first && i < second) {
					columnValue = new String[result.getMetaData().getColumnCount()];
					for (int j = 0; j < result.getMetaData().getColumnCount(); j++)
					{

						columnValue[j] = result.getString(j + 1);
					}
					list.add(columnValue);

					check++;
				}
				
				i++;
			}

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
		
		// An Index past the last page returns an empty list, not an error.
		return list;
	}
}
