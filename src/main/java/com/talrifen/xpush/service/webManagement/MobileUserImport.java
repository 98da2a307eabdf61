/*
 * Imports rows into the T_MOBILE table from an uploaded comma-separated file inside one database
 * transaction. service borrows a pooled connection and turns off auto-commit. It then renames the
 * uploaded file found in the request attribute "upfile0" and reads it line by line.
 * makeInsertValueQueur turns each line into six values, and runInsertQuery binds them to the
 * shared insert statement. Every line goes through the same connection, so the commit after the
 * last line makes the whole file visible at once, and the first failing insert rolls back what the
 * file had inserted so far.
 */
package com.talrifen.xpush.service.webManagement;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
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

public class MobileUserImport extends HttpServlet{
  /**
   * Pool handed in by the constructor; each request borrows its own connection from it, so no
   * connection state is kept in fields between requests.
   */
  DBCPService dbcpService = null;
  private Logger logger = LoggerFactory.getLogger(this.getClass());

  public MobileUserImport(DBCPService dbcpService) {
    this.dbcpService = dbcpService;
  }
  
  // Splits one line of the import file into the six T_MOBILE column values.
  String[] makeInsertValueQueur(String line, String regex) {
    String parameter = line;
    // Returns null when the line has fewer than six fields, which the caller treats as a line to
    // skip; extra fields are dropped. Because String.split discards trailing empty strings,
    // "a,b,c,d,e," yields five fields and is skipped, while "a,b,c,d,e,f,g" keeps a to f. A blank
    // line splits into one empty field and is skipped too. The regex argument is a regular
    // expression, not a literal separator.
    String[] UserID_TokenType_TokenId = parameter.split(regex);
    boolean check = false;
    if (UserID_TokenType_TokenId.length < 6) return null;

    return Arrays.copyOf(UserID_TokenType_TokenId, 6);
  }
  
  /**
   * Binds the values in array order to placeholders 1, 2 and onward, so values[0] fills the first
   * placeholder; the caller passes the six values from makeInsertValueQueur. The statement is
   * closed in finally whether or not the update succeeds, and any SQLException reaches the caller,
   * which decides on rollback.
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
  
  protected void service(HttpServletRequest request, HttpServletResponse response) {
    String remoteAddrPort = request.getRemoteAddr()+":"+request.getRemotePort();

    Connection dbCon = null;
    try {
      dbCon = this.dbcpService.getConnection();

      // Auto-commit is switched off so that all lines of the file form one transaction, committed
      // after the loop or rolled back on the first failed insert.
      if(dbCon.getAutoCommit()) dbCon.setAutoCommit(false);
    }
    catch (SQLException e) {
      logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
      WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
      return ;
    } catch (Exception e) {
      logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
      WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"Exception");
      return ;
    }
    StringBuffer buff = new StringBuffer();
    // The upload is expected as a File object already placed in the request attribute "upfile0"; a
    // missing or nonexistent file ends the request with the reply "File does not exist".
    File uploadedFile = (File) request.getAttribute("upfile0");
    if (uploadedFile != null && uploadedFile.exists()) {
        if (!uploadedFile.isDirectory()) {
          // next to the upload, under the client's file name without its folders
          File outputFile = new File(uploadedFile.getAbsoluteFile().getParentFile(), new File(request.getParameter("upfile0")).getName());

          // When renaming fails, the upload is read under its own name, so the import still
          // proceeds.
          if (!uploadedFile.renameTo(outputFile)) {
            logger.warn("[WebManager MobileUserImport "+remoteAddrPort + "] : file rename failed, the upload itself is read.");
            outputFile = uploadedFile;
          }
          
          buff.append("File successfully uploaded.");
          FileReader reader=null;
            try {
              reader = new FileReader(outputFile);
              BufferedReader bufferedReader = new BufferedReader(reader);
              
              String line = null;
              while((line=bufferedReader.readLine())!=null){
                String[] values = makeInsertValueQueur(line,",");
                // Lines with fewer than six fields are skipped without an error reply.
                if (values == null) continue;
                try {
                  logger.debug("[WebManager MobileUserImport "+remoteAddrPort + "] : insert values : " + Arrays.toString(values));
                  this.runInsertQuery(dbCon, values);
                } catch (SQLException e) {
                  logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
                  // Rolling back discards the rows this file had already inserted, since they
                  // share the uncommitted transaction; a failure of the rollback itself is only
                  // logged before the error reply is sent.
                  try {
                    dbCon.rollback();
                  } catch (SQLException e1) {
                    logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e1);
                  }
                  WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
                  return ;
                }
              }
            } catch (FileNotFoundException e) {
              logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
              WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"FileNotFoundException");
              return ;
            }catch (IOException e) {
              logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
              WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"IOException");
              return ;
            } finally {
              if (reader != null) {
                try {
                  reader.close();
                } catch (IOException e) {
                  logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
                }
              }
            }
        } else {
          buff.append("File is a directory");
          logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : " + buff);
          WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,buff.toString());
          return ;
        }
    } else {
      buff.append("File does not exist");
      logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : " + buff);
      WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,buff.toString());
      return ;
    }
    // Reached only after every line was read; commit makes all inserted rows visible together, and
    // a commit failure sends an error reply instead of the success message.
    if(dbCon !=null)
    {
      try {
        dbCon.commit();
        dbCon.close();
      } catch (SQLException e) {
        logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
        WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response,dbCon,"SQLException");
        return ;
      }
    }
    
    // The success reply carries only ErrorCode "0" and ErrorMsg; a failure to send it is only
    // logged, and the import log line still follows.
    PlatformData platformData = new PlatformData();
    VariableList varList = platformData.getVariableList();
    varList.add(Variable.createVariable("ErrorCode", "0"));  
    varList.add(Variable.createVariable("ErrorMsg", "Import Success"));  
    
    HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
    
    platformResponse.setData(platformData);
    logger.debug("[WebManager MobileUserImport "+remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
    
    try {
      platformResponse.sendData();
    } catch (PlatformException e) {
      logger.error("[WebManager MobileUserImport "+remoteAddrPort + "] : exception occured." + e);
    }
    logger.info("[WebManager MobileUserImport "+remoteAddrPort + "] : T_MOBILE File Import"); 
  }

}
