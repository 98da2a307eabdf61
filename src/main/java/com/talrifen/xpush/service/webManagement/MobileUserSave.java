/*
 * Applies the added, edited and deleted rows of a client dataset to the T_MOBILE table. service
 * reads the platform request, borrows a pooled connection with auto-commit off, and walks the
 * dataset "MOBILE_DATASET_USER". Rows of type 1 are validated and inserted through runInsertQuery,
 * and rows of type 2 are updated through runUpdateQuery. Afterwards the removed rows are deleted
 * by Id through runDeleteQuery. All statements share one connection and are committed together
 * only after the last delete, so any validation or SQL failure sends an error reply before the
 * commit is reached. The current request's client address is kept in a ThreadLocal so the helper
 * methods can log it.
 */
package com.talrifen.xpush.service.webManagement;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformRequest;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileUserSave extends HttpServlet {
  DBCPService dbcpService = null;
  private Logger logger = LoggerFactory.getLogger(this.getClass());
  /**
   * One servlet instance serves concurrent requests, so the address is kept per thread rather than
   * in a plain field; service sets it before runUpdateQuery or runDeleteQuery read it.
   */
  private final ThreadLocal<String> requestAddrPort = new ThreadLocal<String>();

  public MobileUserSave(DBCPService dbcpService) {
    this.dbcpService = dbcpService;
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) {
    String remoteAddrPort = request.getRemoteAddr()+":"+request.getRemotePort();
    requestAddrPort.set(remoteAddrPort);

    Connection dbCon = null;
    // receiveData parses the request body into PlatformData; if it fails, no connection has been
    // taken yet, so dbCon is still null when the error reply is sent.
    HttpPlatformRequest req = new HttpPlatformRequest(request);
    try {
      req.receiveData();
    } catch (PlatformException e) {
      logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
      WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"PlatformException");
      return ;
    }
    PlatformData reqPlatformData = req.getData();
    logger.debug("[WebManager MobileUserSave "+remoteAddrPort + "] : reqPlatformData : " + reqPlatformData.saveXml());

    reqPlatformData.getVariableList();

    try {
      dbCon = this.dbcpService.getConnection();

      // Auto-commit is switched off so that the inserts, updates and deletes of one save form a
      // single transaction committed at the end.
      if(dbCon.getAutoCommit()) dbCon.setAutoCommit(false);
    } catch (SQLException e) {
      logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
      WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"PlatformException");
      return ;
    } catch (Exception e) {
      logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
      WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"PlatformException");
      return ;
    }
    // Columns are read by position: 0 is the Id, and 1 to 6 are UserId, DeviceId, OS, OS_Version,
    // Removed and Active.
    DataSet dsSave = reqPlatformData.getDataSet("MOBILE_DATASET_USER");

    // Row type 1 is handled as an added row and type 2 as an edited one; rows of any other type
    // are passed over. A failure on any row returns at once, leaving the remaining rows and all
    // deletes unprocessed.
    for (int i = 0; i < dsSave.getRowCount(); i++) {
      int dsRowType = dsSave.getRowType(i);
      // inserted row
      if (dsRowType == 1) {
        // The Id column is read but not sent; the insert carries only the six data columns.
        dsSave.getString(i, 0);
        String UserId = dsSave.getString(i, 1);
        String DeviceId = dsSave.getString(i, 2);
        String OS = dsSave.getString(i, 3);
        String OS_Version = dsSave.getString(i, 4);
        String Removed = dsSave.getString(i, 5);
        String Active = dsSave.getString(i, 6);

        // Any null among the six columns rejects the whole save. The reply text lists all six
        // values, for example "UserID:u1, DeviceId:null, ...", so the client can see which one was
        // missing.
        if(UserId==null || DeviceId==null || OS==null || OS_Version==null
            || Removed==null || Active==null ) {
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"UserID:"+UserId+", DeviceId:"+DeviceId +", OS:"+OS+", OS_Version:"+OS_Version+", Removed:"+Removed+", Active:"+Active);
          return ;
        }

        // Active and Removed must be exactly "Y" or "N". The comparison is case-sensitive, so "y"
        // or "Yes" ends the request with a reply such as "Active:y".
        boolean activeCheck = false;
        if (Active.equals("Y")
            || Active.equals("N")) {
          activeCheck = true;
        }

        if (activeCheck == false) {
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"Active:"+Active);
          return ;
        }

        boolean RemovedCheck = false;
        if (Removed.equals("Y")
            || Removed.equals("N")) {
          RemovedCheck = true;
        }

        if (RemovedCheck == false) {
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"Removed:"+Removed);
          return ;
        }

        try {
          String[] values = makeInsertValueQueur(UserId, DeviceId, OS, OS_Version, Removed, Active);
          logger.debug("[WebManager MobileUserSave "+remoteAddrPort + "] : insert values : " + Arrays.toString(values));
          this.runInsertQuery(dbCon, values);
        } catch (SQLException e) {
          logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
          return ;
        }
         logger.info("[WebManager MobileUserSave "+remoteAddrPort + "] : T_MOBILE insert"); 
      // updated row
      } else if (dsRowType == 2) {
        String Id = dsSave.getString(i, 0);
        String UserId = dsSave.getString(i, 1);
        String DeviceId = dsSave.getString(i, 2);
        String OS = dsSave.getString(i, 3);
        String OS_Version = dsSave.getString(i, 4);
        String Removed = dsSave.getString(i, 5);
        String Active = dsSave.getString(i, 6);

        // Edited rows also need the Id, which selects the row to change; unlike inserts, Active
        // and Removed are not checked against Y/N here.
        if(Id==null || UserId==null || DeviceId==null || OS==null || OS_Version==null
            || Removed==null || Active==null ) {
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"Id:"+Id+", UserID:"+UserId+", DeviceId:"+DeviceId +", OS:"+OS+", OS_Version:"+OS_Version+", Removed:"+Removed+", Active:"+Active);
          return ;
        }

        try {
          runUpdateQuery(dbCon, Id, UserId, DeviceId, OS, OS_Version, Removed, Active);
        } catch (SQLException e) {
          logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
          return ;
        }
         logger.info("[WebManager MobileUserSave "+remoteAddrPort + "] : T_MOBILE update"); 
        }
    }
    
    // Deletes run after all inserts and updates. Only column 0, the Id, is used; the other
    // removed-row columns are read and discarded.
    for (int i = 0; i < dsSave.getRemovedRowCount(); i++) {
      String Id = dsSave.getRemovedStringData(i, 0);
      dsSave.getRemovedStringData(i, 1);
      dsSave.getRemovedStringData(i, 2);
      dsSave.getRemovedStringData(i, 3);
      dsSave.getRemovedStringData(i, 4);
      dsSave.getRemovedStringData(i, 5);
      dsSave.getRemovedStringData(i, 6);
      try {
        this.runDeleteQuery(dbCon, Id);
      } catch (SQLException e) {
        logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
        WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
        return ;
      }
      logger.info("[WebManager MobileUserSave "+remoteAddrPort + "] : T_MOBILE delete"); 
    }
    
    // Reached only when every row succeeded; commit applies all changes of this save together, and
    // a commit failure sends an error reply instead of the success message.
    if(dbCon !=null)
    {
      try {
        dbCon.commit();
        dbCon.close();
      } catch (SQLException e) {
        logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
        WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
        return ;
      }
    }
 
    // The success reply carries only ErrorCode "0" and ErrorMsg; a failure to send it is only
    // logged.
    PlatformData platformData = new PlatformData();
    VariableList varList = platformData.getVariableList();
    varList.add(Variable.createVariable("ErrorCode", "0"));  
    varList.add(Variable.createVariable("ErrorMsg", "Save Success"));  
    
    HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
    
    platformResponse.setData(platformData);
    logger.debug("[WebManager MobileUserSave "+remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
    
    try {
      platformResponse.sendData();
    } catch (PlatformException e) {
      logger.error("[WebManager MobileUserSave "+remoteAddrPort + "] : exception occured." + e);
    }
        
  }
  
  /**
   * Orders the six values as the insert statement's placeholders receive them.
   */
  String[] makeInsertValueQueur(String UserId, String DeviceId, String OS, String OS_Version, String Removed, String Active) {
    return new String[] {UserId,DeviceId,OS,OS_Version,Removed,Active};
  }

  /**
   * Binds the values in array order to placeholders 1 onward and closes the statement in finally.
   * Any SQLException is passed to service, which sends the error reply.
   */
  public void runInsertQuery(Connection dbCon, String[] values) throws SQLException {
    String sqlResult = null;
    ResultSet result = null;
    PreparedStatement stmt = null;
    new ArrayList<String>();
    String[] columnValue = null;
    try {
      stmt = dbCon.prepareStatement(WebManagementCommon.T_MOBILE_INSERT_SQL);
      for (int k = 0; k < values.length; k++) stmt.setString(k + 1, values[k]);
      stmt.executeUpdate();
    } catch (SQLException e) {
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
  }

  /**
   * Deletes by Id through the shared delete statement and returns the affected row count as text.
   * For example, it gives "1 row deleted" when executeUpdate reports one row and "0 row deleted"
   * when no row has that Id; service ignores the returned text.
   */
  public String runDeleteQuery(Connection dbCon, String Id) throws SQLException {
    String sql =null;
    String sqlResult = null;
    
    sql = WebManagementCommon.T_MOBILE_DELETE_SQL;
    
    logger.debug("[WebManager MobileUserSave "+requestAddrPort.get() + "] : delete sql : " + sql + ", Id : " + Id);
    ResultSet result = null;
    PreparedStatement stmt = null;
    new ArrayList<String>();
    String[] columnValue = null;
    try {
      stmt = dbCon.prepareStatement(sql);
      stmt.setString(1, Id);
      sqlResult = stmt.executeUpdate()+"";
    } catch (SQLException e) {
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
    sqlResult += " row deleted";
    return sqlResult;
  }

  /**
   * Binds the six data values first and the Id last, so the Id fills the seventh placeholder of
   * the update statement. Returns true whenever executeUpdate completes without an exception,
   * whatever row count it reports, so an Id matching no row still yields true.
   */
  boolean runUpdateQuery(Connection dbCon, String Id, String UserId, String DeviceId, String OS, String OS_Version,
      String Removed, String Active) throws SQLException {

    String sql =null;
    String sqlResult = null;
    
    sql = WebManagementCommon.T_MOBILE_UPDATE_SQL;
    String[] values = {UserId,DeviceId,OS,OS_Version,Removed,Active,Id};
    logger.debug("[WebManager MobileUserSave "+requestAddrPort.get() + "] : update sql : " + sql + ", values : " + Arrays.toString(values));
    ResultSet result = null;
    PreparedStatement stmt = null;
    new ArrayList<String>();
    String[] columnValue = null;
    try {
      stmt = dbCon.prepareStatement(sql);
      for (int k = 0; k < values.length; k++) stmt.setString(k + 1, values[k]);
      sqlResult = stmt.executeUpdate()+"";
    } catch (SQLException e) {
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
    sqlResult += " row deleted";

    return true;
  }
}
