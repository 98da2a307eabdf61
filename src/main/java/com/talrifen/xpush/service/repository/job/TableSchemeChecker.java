/*
 * Infers the repository schema level by checking for five date columns across the topic, mobile
 * and user-message tables.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.service.repository.job.table.MobileTable;
import com.talrifen.xpush.service.repository.job.table.TopicTable;
import com.talrifen.xpush.service.repository.job.table.UserMessageTable;

import java.sql.Connection;
import java.sql.SQLException;

public class TableSchemeChecker {

	/**
	 * Returns 2511 when all checked date columns exist, otherwise 2501.
	 */
	public int versionOf(Connection connection) throws SQLException {
		
		// The checks run one after another on the same connection, and an SQLException from any of
		// them propagates, so no level is returned for a partially checked schema.
		TopicTable topicTable = new TopicTable();
		String columnTopicModifiedDate = TopicTable.Column.MODIFIED_DATE.toString();
		boolean columnTopicModifiedDateExists = topicTable.isColumnExists(connection, columnTopicModifiedDate);
		
		MobileTable mobileTable = new MobileTable();
		String columnRegisteredDate = MobileTable.Column.REGISTERED_DATE.toString();
		String columnModifiedDate = MobileTable.Column.MODIFIED_DATE.toString();
		boolean columnRegisteredDateExists = mobileTable.isColumnExists(connection, columnRegisteredDate);
		boolean columnModifiedDateExists = mobileTable.isColumnExists(connection, columnModifiedDate);
		
		UserMessageTable userMessageTable = new UserMessageTable();
		String columnAcknDate = UserMessageTable.Column.RECEIVED_DATE.toString();
		String columnRectDate = UserMessageTable.Column.RECEIPTED_DATE.toString();
		boolean columnAcknDateExists = userMessageTable.isColumnExists(connection, columnAcknDate);
		boolean columnRectDateExists = userMessageTable.isColumnExists(connection, columnRectDate);
		
		// There is no intermediate level: one missing column, even only the topic's modified date,
		// gives the lower value.
		if( columnTopicModifiedDateExists &&
			columnRegisteredDateExists &&
			columnModifiedDateExists &&
			columnAcknDateExists &&
			columnRectDateExists
			) {
			return 2511;
		}
		return 2501;
	}
}
