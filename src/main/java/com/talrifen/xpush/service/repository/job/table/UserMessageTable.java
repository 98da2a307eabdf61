/*
 * Binds three schema helpers of a CommonQueries instance to the fixed table t_user_message, so
 * callers supply only a connection, a column name and, for addColumn, a type.
 */
package com.talrifen.xpush.service.repository.job.table;

import java.sql.Connection;
import java.sql.SQLException;

public class UserMessageTable {
  private static final String TABLE_NAME = "t_user_message";
  private CommonQueries       commonQueries;

  /**
   * Column names of t_user_message; the methods take raw strings, so nothing checks a column
   * against this list.
   */
  public static enum Column {
    ID, USER_ID, MESSAGE_ID, MESSAGE_STATE, CHECK_DATE, RECEIVED_DATE, RECEIPTED_DATE;
  }

  public UserMessageTable() {
    commonQueries = new CommonQueries();
  }

  public boolean isColumnExists(Connection con, String column) throws SQLException {
    return commonQueries.isColumnExists(con, TABLE_NAME, column);
  }

  public int addColumn(Connection con, String column, String type) throws SQLException {
    return commonQueries.addColumn(con, TABLE_NAME, column, type);
  }

  public int dropColumn(Connection con, String column) throws SQLException {
    return commonQueries.dropColumn(con, TABLE_NAME, column);
  }
}
