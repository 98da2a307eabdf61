/*
 * Gathers device tokens from Provider.checkFeedback and marks the matching t_mobile rows with
 * REGISTER='N'. getDeviceList uses the single keystore configured on ApnsNotifierService, while
 * getMultiAppWithProjectIDDeviceList opens a Provider for every project and bundle entry with that
 * entry's own keystore settings. Either list can be passed to updateDevice, which runs one update
 * per token on a single pooled connection.
 */
package com.talrifen.xpush.service.schedule;

import com.talrifen.xpush.apns.Provider;
import com.talrifen.xpush.apns.feedback.FeedbackData;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsWithProjectIDService;
import com.talrifen.xpush.service.notification.util.PathUtil;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apns Feedback Task
 * 
 */
public class ApnsFeedbackServiceTask extends Task {
  /**
   * Both services start null and must be injected through the setters before getDeviceList,
   * getMultiAppWithProjectIDDeviceList or updateDevice runs.
   */
  private DBCPService         dbcpService          = null;
  private ApnsNotifierService apnsNotifierService  = null;
  private Logger              logger               = LoggerFactory.getLogger(this.getClass());

  public DBCPService getDbcpService() {
    return dbcpService;
  }

  public void setDbcpService(DBCPService dbcpService) {
    this.dbcpService = dbcpService;
  }

  public ApnsNotifierService getApnsNotifierService() {
    return apnsNotifierService;
  }

  public void setApnsNotifierService(ApnsNotifierService apnsNotifierService) {
    this.apnsNotifierService = apnsNotifierService;
  }

  /**
   * The scheduled entry point has an empty body, so a cron run by itself calls none of the methods
   * below.
   */
  @Override
  public void execute(TaskExecutionContext executor) throws RuntimeException {
  }

  public List<String> getDeviceList() {
    // Keystore settings come from the notifier service; the path is passed through
    // PathUtil.attachXpushHome first.
    String keystorePath = PathUtil.attachXpushHome(apnsNotifierService.getKeystorePath());
    String password = apnsNotifierService.getKeystorePassword();
    String keystoreType = apnsNotifierService.getKeystoreType();
    boolean production = apnsNotifierService.getProduction();

    Provider provider = Provider.open(keystorePath, password, keystoreType);
    FeedbackData[] feedDatas = provider.checkFeedback(keystorePath, password, keystoreType, production);

    List<String> deviceList = new ArrayList<String>();

    // One token per feedback entry, in array order; an empty array gives an empty list.
    for (FeedbackData feedbackData : feedDatas) {
      deviceList.add(feedbackData.getDeviceToken());
    }

    return deviceList;
  }

  public List<String> getMultiAppWithProjectIDDeviceList() {
    List<String> deviceList = new ArrayList<String>();
    InfoApnsWithProjectIDService app;

    // Raw map from project ID to InfoApnsWithProjectIDService; each app's own map goes from bundle
    // ID to a comma-separated settings string.
    HashMap projectAppInformation = apnsNotifierService.getProjectAppInformation();
    Set projectKey = projectAppInformation.keySet();
    Iterator<String> iterator = projectKey.iterator();

    while (iterator.hasNext()) {
      String projectID = iterator.next();
      app = (InfoApnsWithProjectIDService) projectAppInformation.get(projectID);

      Set<String> bundleID = app.getAppInfo().keySet();
      Iterator<String> subIter = bundleID.iterator();
      while (subIter.hasNext()) {
        String bundleIDString = subIter.next();
        // app info value: keystorePath,keystorePassword,keystoreType,production
        String[] appInfoFields = ((String) app.getAppInfo().get(bundleIDString)).split(",");

        // Unlike getDeviceList, the path is used as stored; a value with fewer than four fields
        // throws ArrayIndexOutOfBoundsException and ends the whole scan.
        String KeystorePath = appInfoFields[0];
        String KeystorePassword = appInfoFields[1];
        String KeystoreType = appInfoFields[2];
        // Case-sensitive: only the exact text true selects production, so TRUE, or " true" after a
        // comma with a space, gives false.
        boolean Production = appInfoFields[3].equals("true");

        Provider provider = Provider.open(KeystorePath, KeystorePassword, KeystoreType);
        FeedbackData[] feedDatas = provider.checkFeedback(KeystorePath, KeystorePassword, KeystoreType, Production);
        // Tokens from every project and bundle go into one list; duplicates are kept.
        for (FeedbackData feedbackData : feedDatas) {
          deviceList.add(feedbackData.getDeviceToken());
        }
      }
    }

    return deviceList;
  }

  public void updateDevice(List<String> deviceList) {
    Connection con = null;

    try {
      // DataBase Connect
      con = dbcpService.getConnection();
      String sql = " update t_mobile set REGISTER='N' where DEVICE_TOKEN=? ";
      int result;
      PreparedStatement psmt = null;

      for (String device : deviceList) {
        // A fresh statement per token, closed in the finally below even if the update throws.
        psmt = con.prepareStatement(sql);
        try {
          psmt.setString(1, device);
          result = psmt.executeUpdate();
          // Zero rows means no t_mobile row had that token; it is only logged.
          if (result > 0)
            logger.debug("T_MOBILE update sucess : " + sql + ", deviceToken:[" + device + "]");
          else
            logger.debug("T_MOBILE update fail : " + sql + ", deviceToken:[" + device + "]");
        } finally {
          psmt.close();
        }
      }
    } catch (SQLException e) {
      // Errors are logged, not rethrown, and they end the loop, so later tokens are not updated.
      logger.error(this.getClass().getSimpleName() + " : " + e.getMessage());
    } catch (Exception e) {
      logger.error(this.getClass().getSimpleName() + " : " + e.getMessage());
    } finally {
      try {
        if (con != null) {
          con.close();
        }
      } catch (SQLException e) {
        logger.error(this.getClass().getSimpleName() + " : " + e.getMessage());
      }
    }
  }

}
