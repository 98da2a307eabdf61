/*
 * Extends plainSql with schema helpers built on JDBC DatabaseMetaData: listing tables, checking
 * whether a table or index exists, dropping tables and executing DDL. These methods catch
 * SQLException, log it and answer false, so callers see a failure only as a boolean. Index checks
 * branch on the database product name: PostgreSQL and EnterpriseDB read pg_indexes, and any other
 * product uses the driver's index metadata.
 */
package com.talrifen.xpush.service.repository.job.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class tableSql extends plainSql{

	public static final String selectIndexesOnPostgres = "SELECT indexname FROM pg_indexes";

	public static final String selectIndexesOnOracle = "SELECT index_name FROM dba_indexes";

	public static final String PostgreSQL = "PostgreSQL";

	public static final String PostgresPlusAdvancedServer = "EnterpriseDB";

	private Logger logger = LoggerFactory.getLogger(getClass());

    @SuppressWarnings("resource")
	public void showTables(Connection jdbcCon) {
        DatabaseMetaData meta;
        ResultSet res = null;

        try {
            meta = jdbcCon.getMetaData();
            res = meta.getTables(jdbcCon.getCatalog(), null, null, new String[]{"TABLE"});

            while (res.next()) {
                System.out.println("   " + res.getString("TABLE_CAT") + ", " + res.getString("TABLE_SCHEM") + ", " + res.getString("TABLE_NAME") + ", " + res.getString("TABLE_TYPE") + ", " + res.getString("REMARKS"));
            }
        } catch (SQLException e) {
            logger.error("SQLException occured!", e);
        } finally{
			try {
				if(res != null)
					res.close();
			} catch (SQLException e) {
				logger.error("[tableSql] : Occured Close SQLException." + e);
			}

		}
    }

	/**
	 * @description table 존재 유무 를 조회한다.
	 * 				존재:true
	 * 				비존재:false
	 */
	public boolean isExistTable(Connection jdbcCon, final String tableName) {

        DatabaseMetaData meta;
        ResultSet res = null;
		boolean isExist = false;

        try {
            meta = jdbcCon.getMetaData();
			if(meta == null)
				return false;

			// The name is passed as a pattern whose case handling is up to the driver, so the loop
			// re-checks each returned name ignoring case. A null or failing metadata lookup
			// returns false.
			res = meta.getTables(jdbcCon.getCatalog(), null, tableName, new String[] { "TABLE" });
			while(res.next()) {
				String checkTableName = res.getString("TABLE_NAME");
				if(tableName.equalsIgnoreCase(checkTableName)){
					isExist = true;
					break;
				}
            }
        } catch (SQLException e) {
            logger.error("SQLException occured!", e);
		} finally {
			try {
				if(res != null)
					res.close();
			} catch (SQLException e) {
				logger.error("[tableSql] : Occured Close SQLException." + e);
			}
		}
        return isExist;
    }

	/**
	 * @description table, index 존재 유무 를 조회한다.
	 * 				존재:true
	 * 				비존재:false
	 */
	public boolean isExistIndex(Connection jdbcCon, final String table, final String indexName) {

		DatabaseMetaData meta;
		ResultSet res = null;
		boolean isExist = false;
		PreparedStatement selectIndexNames = null;

		try {
			meta = jdbcCon.getMetaData();
			if (meta == null)
				return false;

			String dbname = meta.getDatabaseProductName();

			// Product names are compared exactly, so only the strings PostgreSQL and EnterpriseDB
			// take the pg_indexes path.
			if (dbname.equals(PostgresPlusAdvancedServer) || dbname.equals(PostgreSQL)) {
				// This query ignores the table argument, so an index with the same name on any
				// table counts as found.
				selectIndexNames = jdbcCon.prepareStatement(selectIndexesOnPostgres);
				isExist = isIn(selectIndexNames, indexName);
			} else {
				// unique=false asks for all indexes, not just unique ones, and approximate=true
				// allows the driver to answer from cached statistics.
				res = meta.getIndexInfo(jdbcCon.getCatalog(), null, table, false, true);
				while (res.next()) {
					String checkIndexName = res.getString("INDEX_NAME");
					if (indexName.equalsIgnoreCase(checkIndexName)) {
						isExist = true;
						break;
					}
				}

			}
		} catch (SQLException e) {
			logger.error("SQLException occured!", e);

		} finally {
			try {
				if (selectIndexNames != null)
					selectIndexNames.close();
				if (res != null)
					res.close();
			} catch (SQLException e) {
				logger.error("[tableSql] : Occured Close SQLException." + e);
			}

		}
		return isExist;
	}

	/**
	 * Scans the first column of the query's rows for a case-insensitive match and returns on the
	 * first hit. A SQLException is rethrown here and logged again by isExistIndex, which then
	 * returns false.
	 */
	private boolean isIn(PreparedStatement selectIndexNames, final String indexName) throws SQLException {
		ResultSet indexNames = null;
		String sIndexName;

		try {
			indexNames = selectIndexNames.executeQuery();
			while(indexNames.next()) {
				sIndexName = indexNames.getString(1);

				if (sIndexName.equalsIgnoreCase(indexName))
					return true;
			}
		} catch (SQLException e) {
			logger.error("SQLException occured! ", e);
			throw e;
		} finally {
			if(indexNames != null) {
				indexNames.close();
				indexNames = null;
			}
		}

		return false;
	}

	/**
	 * @description table 삭제.
	 */
	public boolean dropTable(Connection jdbcCon, final String tableName) {
		// The name goes into the SQL text unquoted, so the database applies its own identifier
		// case rules.
		String sql = "drop table " + tableName;
		try {
			executeUpdateStatement(jdbcCon, sql);
		} catch (SQLException e) {
			logger.error("SQLException occured!", e);
			return false;
		}
		return true;
	}

	/**
	 * @description table 생성에 사용.
	 * 				error 발생시 false 반환
	 */
	public boolean excuteSql(Connection jdbcCon, final String sql) {
		// Any SQL that executeUpdate accepts works here; the row count is discarded and only
		// success or failure is reported.
		try {
			executeUpdateStatement(jdbcCon, sql);
		} catch (SQLException e) {
			logger.error("SQLException occured!", e);
			return false;
		}
		return true;
	}
}
