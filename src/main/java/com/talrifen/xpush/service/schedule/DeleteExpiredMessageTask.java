package com.talrifen.xpush.service.schedule;

import com.talrifen.xpush.service.dbConPool.DBCPService;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteExpiredMessageTask extends Task {

  private DBCPService dbcpService;
  /**
   * The connection is kept in a field that execute sets. deleteExpiredMessage uses that field, so
   * it depends on execute having opened the connection.
   */
  private Connection  conn;
  private Logger      logger    = LoggerFactory.getLogger(this.getClass());

  public DBCPService getDbcpService() {
    return dbcpService;
  }

  public void setDbcpService(DBCPService dbcpService) {
    this.dbcpService = dbcpService;
  }

  @Override
  public void execute(TaskExecutionContext executor) throws RuntimeException {
    logger.debug("DeleteExpiredMessageTask Start : " + Thread.currentThread().getName());
    try {
      // db connect
      conn = dbcpService.getConnection();

      // creates a formatter that converts the date into the string called
      // yyyyMMdd000000
      Calendar cal = Calendar.getInstance();
      // The time fields are literal zeros, so the cutoff is 00:00:00 today. Messages that expire
      // later today are kept until the next day's run.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd000000");
      // converts the date to a string with EXPIRATION date in T_MESSAGE table
      // format
      String today = formatter.format(cal.getTime());

      deleteExpiredMessage(today);
    } catch (SQLException e) {
     logger.error("DeleteMessageTask.excute() SQLExeption", e);
    } catch (Exception e) {
     logger.error("DeleteMessageTask.excute() Exception", e);
    } finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException e) {
      }
    }
  }

  /**
   * today is compared with EXPIRATION_DATE as a string. That order matches time order only when
   * both are 14-digit strings of the same form.
   */
  public void deleteExpiredMessage(String today) throws SQLException {

    // gets the id of any expired messages using EXPIRATION_DATE based on the
    // current time
    String sql = "select MESSAGE_ID from t_message where EXPIRATION_DATE <=?";
    PreparedStatement selectExpiredMessageId = null;
    PreparedStatement deleteExpiredUserMessage = null;
    PreparedStatement deleteExpiredMessage = null;
    ResultSet rs = null;
    try {
    selectExpiredMessageId = conn.prepareStatement(sql);

    // delete the rows from T_USER_MESSAGE table corresponding to expired
    // messages
    String sql2 = "delete from t_user_message where MESSAGE_ID=?";
    deleteExpiredUserMessage = conn.prepareStatement(sql2);

    // delete the rows from T_MESSAGE Table corresponding to expired messages
    String sql3 = "delete from t_message where MESSAGE_ID=?";
    deleteExpiredMessage = conn.prepareStatement(sql3);


    // allows selecting Message_ID that expire at the time to delete from
    // T_MESSAGE Table
    selectExpiredMessageId.setString(1, today);
    rs = selectExpiredMessageId.executeQuery();

    while (rs.next()) {
      // for each expired message, deletes the corrisponding rows in
      // T_USER_MESSAGE
      // table and the row in t_MESSAGE Table
      String messageId = rs.getString(1);

      // The t_user_message rows are deleted before the t_message row, so no user message points at
      // a message that is gone. A count of zero is only logged.
      deleteExpiredUserMessage.setString(1, messageId);
      int count = deleteExpiredUserMessage.executeUpdate();
      logger.debug("delete " + count + " message(" + messageId + ") in T_USER_MESSAGE Table");
      deleteExpiredMessage.setString(1, messageId);
      count = deleteExpiredMessage.executeUpdate();
      logger.debug("delete " + count + " message(" + messageId + ") in T_MESSAGE Table");
    }
    } finally {
    if (rs != null) {
      rs.close();
    }
    if (selectExpiredMessageId != null) {
      selectExpiredMessageId.close();
    }
    if (deleteExpiredUserMessage != null) {
      deleteExpiredUserMessage.close();
    }
    if (deleteExpiredMessage != null) {
      deleteExpiredMessage.close();
    }
    }
  }

}
