package com.talrifen.xpush.service.repository.job.table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Column queries shared by the table wrappers. The connection is left open.
 */
public class CommonQueries {

  /**
   * Looks the column up in the connection's metadata. Names are compared in full, ignoring case,
   * since "_" is a wildcard in metadata patterns.
   */
  public boolean isColumnExists(Connection con, String table, String column) throws SQLException {
    ResultSet res = con.getMetaData().getColumns(con.getCatalog(), null, table, column);
    try {
      while (res.next()) {
        if (table.equalsIgnoreCase(res.getString("TABLE_NAME"))
            && column.equalsIgnoreCase(res.getString("COLUMN_NAME"))) {
          return true;
        }
      }
      return false;
    } finally {
      res.close();
    }
  }

  public int addColumn(Connection con, String table, String column, String type) throws SQLException {
    return executeUpdate(con, "ALTER TABLE " + table + " ADD " + column + " " + type);
  }

  public int dropColumn(Connection con, String table, String column) throws SQLException {
    return executeUpdate(con, "ALTER TABLE " + table + " DROP COLUMN " + column);
  }

  private int executeUpdate(Connection con, String sql) throws SQLException {
    Statement stmt = con.createStatement();
    try {
      return stmt.executeUpdate(sql);
    } finally {
      stmt.close();
    }
  }
}
