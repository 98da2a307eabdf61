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

/**
 * If notification expiration date is over, deleting the expired notification
 * data
 * <ol>
 * <li>Find expired notification data
 * <li>If notification have expired date, delete the expired notification data
 * </ol>
 * 
 */
public class DeleteExpiredNotificationTask extends Task {

  private DBCPService dbcpService   = null;
  private Logger      logger        = LoggerFactory.getLogger(this.getClass());

  /**
   * Rows deleted during one findExpiredNotification call. That call's finally block logs the total
   * and sets it back to zero.
   */
  private int         deleteCount   = 0;

  public DBCPService getDbcpService() {
    return dbcpService;
  }

  public void setDbcpService(DBCPService dbcpService) {
    this.dbcpService = dbcpService;
  }

  @Override
  public void execute(TaskExecutionContext excute) throws RuntimeException {
    logger.info("Start " + this.getClass().getName());
    try {
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      // A 14-digit value that is compared as a number with each EXPIRATION_DATE through
      // Long.parseLong.
      String today = format.format(cal.getTime());

      findExpiredNotification(today);

    } catch (Exception e) {
      logger.error("[DeleteExpiredNotificationTask] : Occured Exception." + e);
    }

  }

  /**
   * Find expired notification data
   * 
   * @param today
   */
  public void findExpiredNotification(String today) {
    // Every notification row is checked, with one t_message lookup for each row.
    String sql = " SELECT MESSAGE_ID FROM t_notification ";
    String sql2 = "SELECT EXPIRATION_DATE FROM t_message WHERE MESSAGE_ID = ?  ";

    Connection conn = null;
    PreparedStatement selectMessageID = null;
    PreparedStatement selectExpireDate = null;

    ResultSet messageIdResult = null;
    ResultSet expireDateResult = null;

    try {
      conn = dbcpService.getConnection();
      selectMessageID = conn.prepareStatement(sql);
      messageIdResult = selectMessageID.executeQuery();

      while (messageIdResult.next()) {
        String message_ID = messageIdResult.getString(1);
        // A new statement for each row. Both branches close it before any delete starts.
        selectExpireDate = conn.prepareStatement(sql2);
        selectExpireDate.setString(1, message_ID);
        expireDateResult = selectExpireDate.executeQuery();
        if (expireDateResult.next()) {
          String expireDate = expireDateResult.getString(1);

          // 1. Close PreparedStatement & ResultSet for Select expire date of
          // MessageID.
          close(selectExpireDate, expireDateResult);

          // 2a. If expire date is not null &&
          // (expiredate<=today) then delete the expired notification data
          if (expireDate != null && Long.parseLong(expireDate) <= Long.parseLong(today)) {
            deleteNotification(conn, message_ID);
          }
        } else {
          // 2b. No message row exists for MessageID, so delete the
          // notification data.
          close(selectExpireDate, expireDateResult);
          deleteNotification(conn, message_ID);
        }
      }

    } catch (SQLException e) {
      logger.error("[DeleteExpiredNotificationTask] : Occured SQLException." + e);
    } catch (Exception e) {
      logger.error("[DeleteExpiredNotificationTask] : Occured Exception." + e);
    } finally {
      logger.info("Delete Expire Notification Count = " + deleteCount);
      // Set back to zero so the next run counts from zero.
      deleteCount = 0;
      close(selectExpireDate, expireDateResult);
      close(conn, selectMessageID, messageIdResult);
    }

  }

  /**
   * Delete notification data by messageID
   * 
   * @param conn
   * @param messageID
   */
  public void deleteNotification(Connection conn, String messageID) {
    PreparedStatement deletetatement = null;

    String sql = " DELETE FROM t_notification " + "WHERE MESSAGE_ID = ? ";

    try {
      deletetatement = conn.prepareStatement(sql);
      deletetatement.setString(1, messageID);
      int count = deletetatement.executeUpdate();

      if (count > 0) {
        deleteCount += count;
      }


    } catch (SQLException e) {
      // After a failed delete the connection is rolled back. Any error from the rollback is
      // ignored, and the scan goes on with the next row.
      logger.error("SQL = " + sql + ", Message: " + e.getMessage());
      try {
        conn.rollback();
      } catch (SQLException e1) {
      }
    } finally {
      close(deletetatement, null);
    }

  }

  /**
   * Resource close for a single statement and its result set.
   * 
   * @param psmt
   * @param rs
   */
  public void close(PreparedStatement psmt, ResultSet rs) {
    try {
      // Under JDBC, closing the statement also closes its result set, so rs is already closed when
      // it is reached.
      if (psmt != null) {
        psmt.close();
      }
      if (rs != null) {
        rs.close();
      }
    } catch (SQLException e) {
      logger.error("[DeleteExpiredNotificationTask] : Occured Close SQLException." + e);
    }
  }

  /**
   * Resource close for T_NOTIFICATION table.
   * 
   * @param conn
   * @param psmt
   * @param rs
   */
  public void close(Connection conn, PreparedStatement psmt, ResultSet rs) {
    // Closes in the reverse order of opening: result set, then statement, then connection.
    try {

      if (rs != null) {
        rs.close();
      }
      if (psmt != null) {
        psmt.close();
      }
      if (conn != null) {
        conn.close();
      }
    } catch (SQLException e) {
      logger.error("[DeleteExpiredNotificationTask] : Occured Close SQLException." + e);
    }
  }

}
