/*
 * Runs raw JDBC statements and turns query results into lists of row lists. Each method rejects a
 * null connection with a NullPointerException, rethrows SQLExceptions from execution, and closes
 * its statement and result set in finally, where close errors are only logged. The constructor
 * reads a test flag from a RepositoryService registered in the Nimbus service manager and keeps it
 * for subclasses to use.
 */
package com.talrifen.xpush.service.repository.job.sql;

import com.talrifen.xpush.service.repository.RepositoryService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class plainSql {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Defaults to true and keeps that value when no RepositoryService is registered under
	 * PushServer.
	 */
	protected boolean testTMobileUpdateActiveYtoN = true;

    public plainSql(){
        RepositoryService repositoryService = (RepositoryService) ServiceManagerFactory.getServiceObject("PushServer", "RepositoryService");
        if(repositoryService != null){
        	this.testTMobileUpdateActiveYtoN = repositoryService.getTestTMobileUpdateActiveYtoN();
        }
    }

	public int executeUpdateStatement(Connection jdbcCon, String sql) throws SQLException {

		if (jdbcCon == null) {
			throw new NullPointerException("Connection is null");
		}

		logger.debug(" Sql =" + sql);

		Statement stmt = null;
		int nRow = 0;

		try {
			stmt = jdbcCon.createStatement();
			// Returns the affected row count; JDBC reports 0 for DDL, and the tableSql callers
			// ignore the count.
			nRow = stmt.executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("[plainSql] : Occured Exception." + e);
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				logger.error("[plainSql] : Occured Close SQLException." + e);
			}
		}

		return nRow;
	}

	/**
	 * The connection is only null-checked. The statement is run as given and always closed
	 * afterwards, so the caller must not reuse ps.
	 */
	public int executeUpdateStatement(Connection jdbcCon, PreparedStatement ps) throws SQLException {

		if (jdbcCon == null) {
			throw new NullPointerException("Connection is null");
		}

		logger.debug(" Sql =" + ps.toString());

		int nRow = 0;

		try {
			nRow = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("[plainSql] : Occured SQLException." + e);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			} catch (SQLException e) {
				logger.error("[plainSql] : Occured Close SQLException." + e);
			}
		}

		return nRow;
	}

	/**
	 * Every column is read with getString, so each row becomes a list of strings or nulls in
	 * column order; a query with no rows yields an empty list.
	 */
	public List<List> selectExecute(Connection jdbcCon, String sql) throws SQLException {

		if (jdbcCon == null) {
			throw new NullPointerException("Connection is null");
		}

		logger.debug(" Sql =" + sql);

		List<List> list = new ArrayList<>();

		Statement stmt = null;
		ResultSet result = null;
		try {
			stmt = jdbcCon.createStatement();
			result = stmt.executeQuery(sql);
			while (result.next()) {
				List columnValue = new ArrayList();
				for (int j = 0; j < result.getMetaData().getColumnCount(); j++) {
					columnValue.add(result.getString(j + 1));
				}
				list.add(columnValue);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (result != null) {
					result.close();
					result = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				logger.error("[plainSql] : Occured Close SQLException." + e);
			}
		}

		return list;

	}

	/**
	 * Pages through a scrollable result. absolute(startIndex) is 1-based, so startIndex 3 with
	 * count 2 returns rows 3 and 4, while startIndex 0 finds no row and returns an empty list.
	 * Values keep their JDBC object types because they are read with getObject.
	 */
	public List<List> selectExecute(Connection jdbcCon, String sql, int startIndex, int count) throws SQLException {

		if (jdbcCon == null) {
			throw new NullPointerException("Connection is null");
		}

		List<List> list = new ArrayList<>();

		Statement stmt = null;
		ResultSet result = null;

		try {
			stmt = jdbcCon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			result = stmt.executeQuery(sql);
			boolean found = result.absolute(startIndex);
			for (int i = 0; found && i < count; i++) {
				List columnValue = new ArrayList();
				for (int j = 0; j < result.getMetaData().getColumnCount(); j++) {
					columnValue.add(result.getObject(j + 1));
				}
				list.add(columnValue);
				// Stops early when the result runs out, so fewer than count rows may come back.
				if (!result.next()) {
					break;
				}
			}

			// Echoes the fetched rows to standard output, skipping null values, before returning
			// them.
			for (List columnValueList : list) {
				for (Object object : columnValueList) {
					if (object != null) {
						System.out.print(object + " ");
					}
				}
				System.out.println("");
			}

		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (result != null) {
					result.close();
					result = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				logger.error("[plainSql] : Occured Close SQLException." + e);
			}
		}

		return list;

	}
}
