/*
 * Serves a paged search over mobile user records. It reads four filters plus a page index and page
 * size from the platform request, and builds a WHERE clause in which "*" means no filter. It then
 * counts the matching rows and collects only the requested page. The reply holds two named
 * datasets: the rows, and a one-row paging summary with next and previous flags. A pooled
 * connection with auto-commit off is used for both queries, and a thread-local holding the
 * caller's address lets the query helpers tag their log lines.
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

public class MobileUserSearch extends HttpServlet {
	DBCPService dbcpService = null;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Set at the start of each service call so runTotalCount and runSelectQuery, which receive no
	 * request, can log the caller's address; a thread-local keeps concurrent requests on the
	 * shared servlet instance from overwriting each other's value.
	 */
	private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();

	public MobileUserSearch(DBCPService inDbcpService) {
		dbcpService = inDbcpService;
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) {
		String remoteAddrPort = req.getRemoteAddr() + ":" + req.getRemotePort();
		requestAddrPort.set(remoteAddrPort);
		Connection dbCon = null;
		PlatformData reqPlatformData;

		HttpPlatformRequest request = new HttpPlatformRequest(req);

		try {
			// receiveData must succeed before getData below can return the parsed request; on
			// failure nothing has been taken from the pool yet, so dbCon is still null.
			request.receiveData();
		} catch (PlatformException e) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "PlatformException");

			return;
		}
		reqPlatformData = request.getData();
		logger.debug("[WebManager MobileUserSearch " + remoteAddrPort + "] : reqPlatformData : "
				+ reqPlatformData.saveXml());
		VariableList variableList = reqPlatformData.getVariableList();
		try {
			dbCon = dbcpService.getConnection();
			// Auto-commit is switched off so the count and the page select share one transaction,
			// committed after the reply is sent.
			if (dbCon.getAutoCommit()) {
				dbCon.setAutoCommit(false);
			}
		} catch (SQLException e1) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e1);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "SQLException");

			return;
		} catch (Exception e) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "Exception");

			return;
		}

		// Every early return below still passes through the finally block, so a connection
		// obtained above is closed on each path.
		try {
		String UserId = variableList.getString("UserId");
		String OS = variableList.getString("OS");
		String Removed = variableList.getString("Removed");
		String Active = variableList.getString("Active");
		String Index = variableList.getString("Index");
		String Limit = variableList.getString("Limit");

		int totalCount;
		List<String[]> list = null;

		// Null when all four filters are "*", which makes both queries run without a WHERE clause.
		String whereQuery = makeWhereQuery(UserId, OS, Removed, Active);

		try {
			// The total is needed before paging so the Next flag can be computed from it.
			totalCount = runTotalCount(dbCon, whereQuery);
		} catch (SQLException e) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "SQLException");

			return;
		}

		try {
			// Index and Limit arrive as text; a non-numeric value ends the request here with a
			// NumberFormatException report, before any dataset is built.
			list = runSelectQuery(dbCon, whereQuery, Integer.parseInt(Index), Integer.parseInt(Limit));
		} catch (NumberFormatException e) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "NumberFormatException");

			return;
		} catch (SQLException e) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "SQLException");

			return;
		}

		// The column order here matches positions 0 to 6 of each row array, so the data select
		// must return its columns in this order.
		DataSet dataSetSearch = new DataSet();
		dataSetSearch.setName("MOBILE_DATASET_USER");
		dataSetSearch.addColumn("Id", PlatformDataType.STRING);
		dataSetSearch.addColumn("UserId", PlatformDataType.STRING);
		dataSetSearch.addColumn("DeviceId", PlatformDataType.STRING);
		dataSetSearch.addColumn("OS", PlatformDataType.STRING);
		dataSetSearch.addColumn("OS_VERSION", PlatformDataType.STRING);
		dataSetSearch.addColumn("Removed", PlatformDataType.STRING);
		dataSetSearch.addColumn("Active", PlatformDataType.STRING);
		
		int i = 0;
		int j = 0;

		for (i = 0; i < list.size(); i++) {
			String[] columnValue = list.get(i);
			j = dataSetSearch.newRow();
			dataSetSearch.set(j, "Id", columnValue[0]);
			dataSetSearch.set(j, "UserId", columnValue[1]);
			dataSetSearch.set(j, "DeviceId", columnValue[2]);
			dataSetSearch.set(j, "OS", columnValue[3]);
			dataSetSearch.set(j, "OS_VERSION", columnValue[4]);
			dataSetSearch.set(j, "Removed", columnValue[5]);
			dataSetSearch.set(j, "Active", columnValue[6]);
		}

		i = 0;
		
		DataSet dataSetSearchEtc = new DataSet();
		dataSetSearchEtc.setName("MOBILE_DATASET_ETC");
		dataSetSearchEtc.addColumn("Index", PlatformDataType.STRING);
		dataSetSearchEtc.addColumn("TotalCount", PlatformDataType.STRING);
		dataSetSearchEtc.addColumn("NextButton", PlatformDataType.STRING);
		dataSetSearchEtc.addColumn("PrevButton", PlatformDataType.STRING);

		j = dataSetSearchEtc.newRow();
		// Row 0 is the single row newRow just created.
		dataSetSearchEtc.set(0, "Index", Index);
		dataSetSearchEtc.set(0, "TotalCount", totalCount);

		int IndexInt = Integer.parseInt(Index);
		int LimitInt = Integer.parseInt(Limit);
		// The page spans rows st to ed-1; for example, Index 2 and Limit 10 give st 20 and ed 30.
		int st = IndexInt * LimitInt;
		int ed = st + LimitInt;

		int resultTotal = totalCount / LimitInt;
		int balance = totalCount % LimitInt;

		// Next is "1" when rows remain beyond this page; with 25 rows and Limit 10, Index 1 gives
		// ed 20 < 25, so "1", while Index 2 gives ed 30 and resultTotal 2 equal to the index, and
		// 25 <= 30 gives "0".
		if (ed < totalCount) {
			dataSetSearchEtc.set(0, "NextButton", "1");
		} else if (IndexInt == resultTotal) {
			if (totalCount <= ed) {
				dataSetSearchEtc.set(0, "NextButton", "0");
			} else {
				dataSetSearchEtc.set(0, "NextButton", "1");
			}
		} else {
			dataSetSearchEtc.set(0, "NextButton", "0");
		}

		// Any page after the first offers a previous page.
		if (IndexInt != 0) {
			dataSetSearchEtc.set(0, "PrevButton", "1");
		} else {
			dataSetSearchEtc.set(0, "PrevButton", "0");
		}

		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();

		// ErrorCode "0" with this message marks success to the client; failures are reported
		// through errorMessageSend instead.
		varList.add(Variable.createVariable("ErrorCode", "0"));
		varList.add(Variable.createVariable("ErrorMsg", "search success"));

		HttpPlatformResponse response = new HttpPlatformResponse(resp);
		platformData.addDataSet(dataSetSearch);
		platformData.addDataSet(dataSetSearchEtc);
		response.setData(platformData);
		logger.debug("[WebManager MobileUserSearch " + remoteAddrPort + "] : platformResponse : "
				+ platformData.saveXml());
		try {
			response.sendData();
		} catch (PlatformException e1) {
			logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e1);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), resp,
					dbCon, "SQLException");

			return;
		}

		// The commit comes only after the reply was sent; the finally block below closes the
		// connection if this point was never reached.
		if (dbCon != null) {
			try {
				dbCon.commit();
				dbCon.close();
			} catch (SQLException e1) {
				logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e1);
			}
		}
		} finally {
			if (dbCon != null) {
				try {
					if (!dbCon.isClosed()) {
						dbCon.close();
					}
				} catch (SQLException e1) {
					logger.error("[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e1);
				}
			}
		}
	}

	// Doubles single quotes so a value cannot close the quoted SQL literal.
	private static String escapeSqlValue(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Builds the conditions in a fixed order: USER_ID, OS, REGISTER (fed from Removed), ACTIVE.
	 * The check flag records whether a condition is already present, so later ones are joined with
	 * " and ". For example, "*", "A", "*", "Y" gives "OS='A' and ACTIVE='Y'".
	 */
	String makeWhereQuery(String UserId, String OS, String Removed, String Active) {
		String whereQuery = null;

		boolean check = false;

		if (!UserId.equals("*")) {
			whereQuery = "USER_ID='" + escapeSqlValue(UserId) + "'";
			check = true;
		}

		if (!OS.equals("*")) {
			if (check) {
				whereQuery += " and OS='" + escapeSqlValue(OS) + "'";
			} else {
				whereQuery = "OS='" + escapeSqlValue(OS) + "'";
				check = true;
			}
		}

		if (!Removed.equals("*")) {
			if (check) {
				whereQuery += " and REGISTER='" + escapeSqlValue(Removed) + "'";
			} else {
				whereQuery = "REGISTER='" + escapeSqlValue(Removed) + "'";
				check = true;
			}
		}

		if (!Active.equals("*")) {
			if (check) {
				whereQuery += " and ACTIVE='" + escapeSqlValue(Active) + "'";
			} else {
				whereQuery = "ACTIVE='" + escapeSqlValue(Active) + "'";
				check = true;
			}
		}

		return whereQuery;
	}

	/**
	 * Reads the first column of the first result row as a string, parses it as a long, then
	 * narrows it to int; an empty result yields 0.
	 */
	public int runTotalCount(Connection dbCon, String whereQuery) throws SQLException {
		String query = null;
		if (whereQuery != null)
			query = WebManagementCommon.T_MOBILE_COUNT_SELECT_SQL + " where " + whereQuery;
		else
			query = WebManagementCommon.T_MOBILE_COUNT_SELECT_SQL;

		plainSql selectSql = new plainSql();
		List<List> list = selectSql.selectExecute(dbCon, query);
		if(list.size()>0){
			List row = list.get(0);
			logger.debug("[WebManager MobileUserSearch " + requestAddrPort.get() + "] : select count : "
					+ Long.parseLong((String)row.get(0)));
			return (int) Long.parseLong((String)row.get(0));
		}		
		return 0;
	}

	/**
	 * Runs the unpaged query and walks every row, keeping only those whose position j lies in
	 * [pageNum*limitNum, pageNum*limitNum+limitNum). Page 1 with limit 10 keeps rows 10 to 19.
	 * Each kept row becomes a String array sized to the result's column count and filled through
	 * 1-based getString.
	 */
	public List<String[]> runSelectQuery(Connection dbCon, String whereQuery, int pageNum, int limitNum)
			throws SQLException {
		String query = null;
		if (whereQuery != null)
			query = WebManagementCommon.T_MOBILE_DATA_SELECT_SQL + " where " + whereQuery;
		else
			query = WebManagementCommon.T_MOBILE_DATA_SELECT_SQL;

		logger.debug("[WebManager MobileUserSearch " + requestAddrPort.get() + "] : select sql : " + query);

		ResultSet result = null;
		Statement stmt = null;

		List<String[]> list = new ArrayList<String[]>();
		String[] columnValue = null;

		try {
			stmt = dbCon.createStatement();
			result = stmt.executeQuery(query);

			int i = 0;
			int j = 0;
			int st = pageNum * limitNum;
			int ed = st + limitNum;
			// only rows of the requested page are collected
			while (result.next()) {
				if (j >= st && j < ed) {
					columnValue = new String[result.getMetaData().getColumnCount()];
					for (int k = 0; k < result.getMetaData().getColumnCount(); k++) {
						columnValue[k] = result.getString(k + 1);
					}
					list.add(columnValue);

					i += 1;
				}
				j += 1;
			}
		} catch (SQLException e) {
			// The exception is rethrown unchanged; the finally block still closes the result set
			// and the statement first.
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
		return list;
	}
}
