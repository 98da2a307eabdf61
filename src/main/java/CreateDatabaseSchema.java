/*
 * Rebuilds the push server's database tables. It loads the service definitions from
 * conf/xpush_config.xml under the xpush.home system property, takes a pooled connection from the
 * DbcpService, drops the existing tables and creates them again, choosing the method by JDBC
 * driver class. MariaDB runs the statements in conf/xpush_schema.sql; MySQL first switches
 * TableManange's SQL with replaceSql(1) and then calls createTables; any other driver calls
 * createTables directly. unloadManager is called on every exit path.
 */
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.job.sql.TableManange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDatabaseSchema {
  private static Logger logger = LoggerFactory.getLogger(CreateDatabaseSchema.class);

  public static void main(String[] args) {

    // Create Table
    String xpushHome = System.getProperty("xpush.home");
    // A missing property is only reported; the paths below are still built and would then begin
    // with "null".
    if( xpushHome == null ) {
      System.out.println("Environment variable XPUSH_HOME is not defined.");
    }
    String serviceDefinitionFile = System.getProperty("xpush.home") + File.separator + "conf" + File.separator + "xpush_config.xml"; 

    if( ServiceManagerFactory.loadManager( serviceDefinitionFile ) ) {
      logger.info("Start Make Database Schemaes");
      DBCPService dbcp = (DBCPService) ServiceManagerFactory.getServiceObject( "PushServer", "DbcpService" );
      Connection con = null;
      try {
        con = dbcp.getConnection();
      } catch (SQLException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Without a connection nothing is dropped or created.
      if( con == null ) {
        System.out.println("fail");
        ServiceManagerFactory.unloadManager(serviceDefinitionFile);
        return;
      }

      TableManange tableMan = new TableManange();

      // Tables are dropped before any creation on every driver path, so existing rows are lost.
      tableMan.dropTables(con);
      if( dbcp.getJdbcClassName().equals("org.mariadb.jdbc.Driver") ) {
        // MariaDB: the full schema the SQL sets use, from conf/xpush_schema.sql.
        createFromFile(con, xpushHome + File.separator + "conf" + File.separator + "xpush_schema.sql");
      } else {
        if( dbcp.getJdbcClassName().equals("com.mysql.jdbc.Driver") ) {
          tableMan.replaceSql(1);
        }
        tableMan.createTables(con);
      }
      // Only success is logged; a failed check writes nothing.
      if( tableMan.isExistTables(con)) {
        logger.info("OK ! Exsit Tables");
      }
      try {
        con.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }      
    } else {
      System.out.println("fail");
    }

    ServiceManagerFactory.unloadManager(serviceDefinitionFile);      
    logger.info("End Make Database Schemaes");      
  }

  /** Runs the statements of a schema file (separated by ';', '--' comment lines skipped). */
  private static void createFromFile(Connection con, String file) {
    // The statement is closed by try-with-resources; any exception from reading the file or
    // executing SQL is logged and stops the remaining statements.
    try (Statement stmt = con.createStatement()) {
      StringBuilder text = new StringBuilder();
      for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
        // Only whole lines that start with "--" after trimming are dropped; a "--" comment after
        // SQL on the same line stays in the text.
        if (!line.trim().startsWith("--")) {
          text.append(line).append('\n');
        }
      }
      // Splitting is plain text, so a ';' inside a quoted literal also ends a statement; blank
      // pieces, such as the one after the final ';', are skipped.
      for (String sql : text.toString().split(";")) {
        if (sql.trim().length() > 0) {
          stmt.executeUpdate(sql);
        }
      }
      logger.info("Create Success : " + file);
    } catch (Exception e) {
      logger.error("Create Fail : " + file, e);
    }
  }
}
