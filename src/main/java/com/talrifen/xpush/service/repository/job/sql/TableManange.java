/*
 * Creates, checks and drops the push repository schema: a topic table, a message table, a per-user
 * message state table, and an index on the last of these over user and message ids. The DDL text
 * is held in static strings and run through a tableSql helper, whose boolean results become
 * success or failure log lines rather than exceptions. replaceSql rewrites the static DDL in
 * place, so it must run before any create call to have an effect, and every instance sees its
 * change. Existence checks try both lower-case and upper-case names.
 */
package com.talrifen.xpush.service.repository.job.sql;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableManange {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Helper that executes DDL and metadata lookups; its methods log SQLExceptions and report them
	 * as false.
	 */
	tableSql tSql = new tableSql();

	public final static String TB_TOPIC_NAME = "t_topic";
	public final static String TB_MESSAGE_NAME = "t_message";
	public final static String TB_USER_MESSAGE_NAME = "t_user_message";
	public final static String IDX_USER_MESSAGE_NAME = "idx_user_message";
	/**
	 * The upper-case twins let existence checks match databases that report unquoted identifiers
	 * in upper case.
	 */
	public final static String TB_TOPIC_NAME_UPPER = "T_TOPIC";
	public final static String TB_MESSAGE_NAME_UPPER = "T_MESSAGE";
	public final static String TB_USER_MESSAGE_NAME_UPPER = "T_USER_MESSAGE";
	public final static String IDX_USER_MESSAGE_NAME_UPPER = "IDX_USER_MESSAGE";

	/**
	 * Not final, so that replaceSql can swap VARCHAR2 for VARCHAR; dates are kept as 14-character
	 * strings.
	 */
	private static String createT_TOPICSql = "CREATE TABLE " + TB_TOPIC_NAME + " ("
			+ "  USER_ID \t\tVARCHAR2(32) \tNOT NULL,"
			+ " TOPIC_TYPE \tVARCHAR2(4) \tNOT NULL,"
			+ " TOPIC_ID \t\tVARCHAR2(32)\tNOT NULL,"
			+ " REGISTER_DATE \tVARCHAR2(14),"
			+ " unique(USER_ID,TOPIC_TYPE,TOPIC_ID)"
			+ ")";

	private static String createT_MESSAGESql = "CREATE TABLE " + TB_MESSAGE_NAME + " ("
			+ "  MESSAGE_ID \tVARCHAR2(40)\tNOT NULL,"
			+ " TOPIC_TYPE \tVARCHAR2(4)\t\tNOT NULL,"
			+ " TOPIC_ID \t\tVARCHAR2(32)\tNOT NULL,"
			+ " MESSAGE_BODY \tVARCHAR2(2048)\tNOT NULL,"
			+ " REGISTER_DATE \tVARCHAR2(14),"
			+ " PRIMARY KEY (MESSAGE_ID)"
			+ ")";

	private static String createT_USERMESSAGESql = "CREATE TABLE " + TB_USER_MESSAGE_NAME + " ("
			+ "  USER_ID \t\tVARCHAR2(32)\tNOT NULL,"
			+ " MESSAGE_ID \tVARCHAR2(40)\tNOT NULL,"
			+ " MESSAGE_STATE \tVARCHAR2(1)\t\tNOT NULL,"
			+ " CHECK_DATE \tVARCHAR2(14)"
			+ ")";

	/**
	 * Contains no VARCHAR2, so replaceSql leaves it unchanged.
	 */
	private static String createT_IndexUSERMESSAGESql = "CREATE INDEX " + IDX_USER_MESSAGE_NAME
			+ " On " + TB_USER_MESSAGE_NAME + " (USER_ID,MESSAGE_ID)";

	private static final String dropT_IndexUSERMESSAGESql = "DROP INDEX " + IDX_USER_MESSAGE_NAME;

	/**
	 * @description topic table 생성
	 */
	public void createT_TOPICTable(Connection con) {
		// Returns nothing, so a failed create shows up only in the helper's error log.
		tSql.excuteSql(con, createT_TOPICSql);
	}

	/**
	 * @description message table 생성
	 */
	public boolean createT_MESSAGETable(Connection con) {
		return tSql.excuteSql(con, createT_MESSAGESql);
	}

	/**
	 * @description t_user_message table 생성
	 */
	public boolean createT_USERMESSAGE(Connection con) {
		return tSql.excuteSql(con, createT_USERMESSAGESql);
	}

	/**
	 * @description t_user_message 에 user_id,message_id로 index 생성.
	 */
	public void createT_IndexUSERMESSAGE(Connection con) {
		tSql.excuteSql(con, createT_IndexUSERMESSAGESql);
	}

	/**
	 * @description 테이블 3개와 index 생성.
	 */
	public void createTables(Connection con) {
		// Each step runs whatever happened in earlier steps; if a table already exists, its CREATE
		// fails and is logged as Create Fail while the later steps still run.
		if (tSql.excuteSql(con, createT_TOPICSql))
			logger.info("Create Success :" + TB_TOPIC_NAME);
		else
			logger.error("Create Fail :" + TB_TOPIC_NAME);

		if (tSql.excuteSql(con, createT_MESSAGESql))
			logger.info("Create Success :" + TB_MESSAGE_NAME);
		else
			logger.error("Create Fail :" + TB_MESSAGE_NAME);

		if (tSql.excuteSql(con, createT_USERMESSAGESql))
			logger.info("Create Success :" + TB_USER_MESSAGE_NAME);
		else
			logger.error("Create Fail :" + TB_USER_MESSAGE_NAME);

		if (tSql.excuteSql(con, createT_IndexUSERMESSAGESql))
			logger.info("Create Success :" + IDX_USER_MESSAGE_NAME);
		else
			logger.error("Create Fail :" + IDX_USER_MESSAGE_NAME);

	}

	/**
	 * @description db 종류에 따른 Sql 변경
	 */
	public void replaceSql(int dbType) {
		// Only dbType 1 triggers the rewrite; any other value leaves the DDL as written. A
		// repeated call changes nothing, because no VARCHAR2 is left to replace.
		if (dbType == 1) {
			createT_TOPICSql = createT_TOPICSql.replaceAll("VARCHAR2", "VARCHAR");
			createT_MESSAGESql = createT_MESSAGESql.replaceAll("VARCHAR2", "VARCHAR");
			createT_USERMESSAGESql = createT_USERMESSAGESql.replaceAll("VARCHAR2", "VARCHAR");
		}

	}

	/**
	 * @return boolean Description : 4개 테이블 존재 유무 반환. 모든 테이블이 있을 경우에만 true.
	 */
	public boolean isExistTables(Connection con) {
		boolean isExistTopicTable = false;
		boolean isExistMessageTable = false;
		boolean isExistUserMessageTable = false;
		boolean isExistIndex = false;

		// The upper-case lookup runs only when the lower-case name is not found, because ||
		// short-circuits.
		if (tSql.isExistTable(con, TB_TOPIC_NAME) || tSql.isExistTable(con, TB_TOPIC_NAME_UPPER)) {
			isExistTopicTable = true;
		} else {
			isExistTopicTable = false;
			logger.error("Table [" + TB_TOPIC_NAME + "] does not exist.");
		}

		if (tSql.isExistTable(con, TB_MESSAGE_NAME) || tSql.isExistTable(con, TB_MESSAGE_NAME_UPPER)) {
			isExistMessageTable = true;
		} else {
			isExistMessageTable = false;
			logger.error("Table [" + TB_MESSAGE_NAME + "] does not exist.");
		}

		if (tSql.isExistTable(con, TB_USER_MESSAGE_NAME) || tSql.isExistTable(con, TB_USER_MESSAGE_NAME_UPPER)) {
			isExistUserMessageTable = true;
		} else {
			isExistUserMessageTable = false;
			logger.error("Table [" + TB_USER_MESSAGE_NAME + "] does not exist.");
		}

		// The index is looked up against the table name of the same case, lower with lower and
		// upper with upper.
		if (tSql.isExistIndex(con, TB_USER_MESSAGE_NAME, IDX_USER_MESSAGE_NAME) || tSql.isExistIndex(con, TB_USER_MESSAGE_NAME_UPPER, IDX_USER_MESSAGE_NAME_UPPER)) {
			isExistIndex = true;
		} else {
			isExistIndex = false;
			logger.error("Index [" + IDX_USER_MESSAGE_NAME + "] does not exist.");
		}

		// All four flags are already computed, so the non-short-circuit & gives true only when
		// every object was found; each missing object was logged above.
		if (isExistTopicTable & isExistMessageTable & isExistUserMessageTable & isExistIndex)
			return true;
		else
			return false;
	}

	/**
	 * @description t_topic, t_message, t_user_message, idx_user_message table 삭제.
	 */
	public void dropTables(Connection con) {
		// The index is dropped with its own DROP INDEX before the tables. Every drop is attempted
		// and logged even if an earlier one fails.
		if (tSql.excuteSql(con, TableManange.dropT_IndexUSERMESSAGESql))
			logger.info("Drop Success :" + IDX_USER_MESSAGE_NAME);
		else
			logger.error("Drop Fail :" + IDX_USER_MESSAGE_NAME);

		if (tSql.dropTable(con, TB_TOPIC_NAME))
			logger.info("Drop Success :" + TB_TOPIC_NAME);
		else
			logger.error("Drop Fail :" + TB_TOPIC_NAME);

		if (tSql.dropTable(con, TB_USER_MESSAGE_NAME))
			logger.info("Drop Success :" + TB_USER_MESSAGE_NAME);
		else
			logger.error("Drop Fail :" + TB_USER_MESSAGE_NAME);

		if (tSql.dropTable(con, TB_MESSAGE_NAME))
			logger.info("Drop Success :" + TB_MESSAGE_NAME);
		else
			logger.error("Drop Fail :" + TB_MESSAGE_NAME);
	}
}
