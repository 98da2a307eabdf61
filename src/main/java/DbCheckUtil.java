/*
 * Command-line tool that connects to an Oracle-dialect database through a DBCP connection pool
 * and, depending on a numeric mode argument, tests the connection, creates the schema (tables,
 * sequences, ID triggers, one index), drops it, or prints every row of one table. main validates
 * four arguments, builds a GenericObjectPool fed by a PoolableConnectionFactory, registers it with
 * the PoolingDriver under a pool name, borrows one connection and hands a single Statement to
 * functionCreate, functionDelete or functionSelect. For modes 1–5 the statement is then closed,
 * the connection committed and closed, and the pool shut down. Each SQL step catches its own
 * exception, so one failure does not stop later steps.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;

public class DbCheckUtil {
	
	/**
	 * Expects exactly four arguments: username, password, JDBC URI and a mode from 0 to 5. The
	 * hard-coded username, password, URI and mode are overwritten once the count check passes;
	 * only the driver class name keeps its default.
	 */
	public static void main( String[] argv ) 
	{
		String username = "xup_guest";
		String password = "<password>";
		String connectUri = "jdbc:oracle:thin:@203.0.113.10:1521:SampleDB";
		String jdbcClassName = "com.edb.Driver";
		
		int select = 1;
		
		// Any argument count other than four prints the usage text and exits before touching the
		// database.
		if( argv.length != 4 ) {
			System.out.println("fail : argument Count");
			System.out.println("[usernname] [password] [connectUri] [connect:0  create:1  delte:2  select_T_TOPIC:3  select_T_MESSAGE:4  select_T_USER_MESSAGE:5]");
			System.out.println("ex) java -jar CreateTableOracle.jar  [testID]  [TestPW]  [jdbc:oracle:thin:@192.168.0.1:1521:SampleDB]  [1]");
			
			
			return;
		}
		
		username   = argv[0];
		password   = argv[1];
		connectUri = argv[2];
		
		// A non-numeric mode throws NumberFormatException here, which is not caught and ends the
		// program.
		select = Integer.parseInt(argv[3]);
		
		// Modes outside 0–5, such as 7 or -1, are rejected before any pool is built.
		if( ( select != 0 ) && ( select != 1 ) && ( select != 2 ) && ( select != 3 ) && ( select != 4 ) && ( select != 5 ) ) {
			System.out.println( "delete or create ? : " + select );
			return;
		}
		
		
		try {
			// Loading the driver class lets it register itself with DriverManager; a missing class
			// is only printed and execution continues.
			Class.forName( jdbcClassName );
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
    	
    	GenericObjectPool<?> connectionPool = null;
    	
    	connectionPool = new GenericObjectPool();
    	
    	// At most 20 connections may be active. With maxWait -1 and WHEN_EXHAUSTED_BLOCK, a borrow
    	// on an exhausted pool waits without limit. testOnBorrow runs the validation query before
    	// each connection is handed out. A negative timeBetweenEvictionRunsMillis means no evictor
    	// runs, so numTestsPerEvictionRun and the 1800000 ms (30 minute) idle limit take no
    	// effect.
    	connectionPool.setMaxActive( 20 );
    	connectionPool.setMaxIdle( 20 );
    	connectionPool.setMinIdle( 10 );
    	connectionPool.setMaxWait( -1L );
    	connectionPool.setTestOnBorrow( true );
    	connectionPool.setTestOnReturn( false );
    	connectionPool.setTestWhileIdle( false );
    	connectionPool.setTimeBetweenEvictionRunsMillis( -1L );
    	connectionPool.setNumTestsPerEvictionRun( 3 );
    	connectionPool.setMinEvictableIdleTimeMillis( 1800000L );
    	connectionPool.setWhenExhaustedAction( GenericObjectPool.WHEN_EXHAUSTED_BLOCK );
    	
        // Every physical connection the pool creates is opened through DriverManager with these
        // three values.
        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectUri, username, password);
        
        // The pool's borrow check runs this query. The factory built below gets no statement pool,
        // defaultReadOnly false and defaultAutoCommit true.
        String validationQuery = "SELECT 1 FROM DUAL";
        
        
        // the factory attaches itself to the pool on construction
        new PoolableConnectionFactory( connectionFactory,  connectionPool, null, validationQuery, false, true );

        String poolName = "XPushDBPool";
        PoolingDriver poolingDriver = null;
        
        
        // PoolingDriver accepts URLs with this prefix; appending the registered name, giving
        // jdbc:apache:commons:dbcp:XPushDBPool, selects the pool.
        String POOL_URI = "jdbc:apache:commons:dbcp:";
        
        try {
            // Loading the class registers PoolingDriver with DriverManager, which the getDriver
            // call below depends on.
            Class.forName("org.apache.commons.dbcp.PoolingDriver");
        } 
        catch (ClassNotFoundException e2) {
        	
    	    e2.printStackTrace();
    	    System.err.println( "Class.forName() ClassNotFoundException" );
    	}
        
        try {
			// If getDriver throws, poolingDriver stays null and the pool is never registered, so
			// the getConnection below fails and check stays false.
			poolingDriver = (PoolingDriver) DriverManager.getDriver( POOL_URI );
			
			poolingDriver.registerPool(poolName, connectionPool);
			
		} 
		catch (SQLException e2) 
		{
			e2.printStackTrace();
			System.err.println( "DriverManager.getDriver SQLException" );
		}
		
				
		// Records whether a connection was obtained; only mode 0 reports it.
		boolean check = false;
    	
		Connection dbCon = null;
		
		try 
		{			
			// The first borrow makes the pool open a physical connection and, through
			// testOnBorrow, run the validation query.
			dbCon = DriverManager.getConnection( POOL_URI + poolName );
			check = true;
		} 
		catch (SQLException e2) 
		{
			e2.printStackTrace();
			System.err.println( "DriverManager.getConnection() SQLException" );
		}
		
		
		
		// Mode 0 prints the outcome and returns before any statement, commit or pool shutdown.
		if( select == 0 ) 
		{
			
			if( check ) 
			{
				System.out.println("--> Database connection success");
			}
			else 
			{
				System.out.println("--> Database connection fail");
			}
			
			return;
		}
    	
    	Statement  stmt = null;
    	ResultSet  result   = null;
          
    	// Modes 1–5 need a connection; without one no SQL runs and control goes straight to the
    	// cleanup steps.
    	if( dbCon != null ) 
    	{
			try 
			{
				// With auto-commit off, the work is ended by the explicit commit before the
				// connection is closed.
				dbCon.setAutoCommit( false );
			} 
			catch (SQLException e1) 
			{
				e1.printStackTrace();
			}
			
	        try 
	        {
				stmt = dbCon.createStatement();
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
				System.err.println( "dbCon.createStatement SQLException" );
			}
	        
	        // Only one of the three branches runs, since select holds a single value from 1 to 5.
	        if( select == 1 )
	        {
	        	functionCreate( stmt );
	        }
	        
	        if( select == 2 ) 
	        {
	        	functionDelete( stmt );
	        }
	        
	        if( ( select == 3 ) || ( select == 4 ) || ( select == 5 ) ) 
	        {
	        	functionSelect( select, stmt );
	        }
    	}
    	
    	// The statement is closed before the commit and before the connection is closed.
    	if( stmt != null ) 
    	{
    		try 
    		{
				stmt.close();
			} 
    		catch (SQLException e) 
    		{
				e.printStackTrace();
				System.err.println( "stmt.close() SQLException" );
			}
    		stmt = null;
    	}
    	
    	if( dbCon != null ) 
    	{
	    	try 
	    	{
				// The commit runs even when nothing changed; closing a pooled connection returns
				// it to the pool, and the pool is closed afterwards.
				dbCon.commit();
			} 
	    	catch (SQLException e3) 
	    	{
				e3.printStackTrace();
				
				System.err.println( "dbCon.commit() SQLException" );
			}
	    	
	    	try 
	    	{
				dbCon.close();
			} 
	    	catch (SQLException e2) 
	    	{
				e2.printStackTrace();
				System.err.println( "dbCon.close() SQLException" );
			}
    	}
    	
    	try {
    		// Closing the pool destroys its idle connections; any exception only prints a line on
    		// stderr.
    		connectionPool.close();
		} 
    	catch (Exception e) 
    	{
			System.err.println( "connectionPool.close() Exception" );
		}
    	
    	String[] poolNames;

		// The loop runs once per pool name the driver reports, and each pass calls closePool with
		// this tool's pool name; a failure only prints a line.
		poolNames = poolingDriver.getPoolNames();

		for (String poolName0 : poolNames) 
		{
			try {
				poolingDriver.closePool( poolName );
			} 
			catch (SQLException e) 
			{
				System.err.println( "poolingDriver.closePool SQLException" );
			}	
		}
		
		poolingDriver = null;
		
		connectionPool = null;
		
    	return;
	}
	
	public static void dbPoolInit( GenericObjectPool<?> connectionPool ) 
	{
		return;
		
	}
	
	
	/**
	 * Modes 3, 4 and 5 map to a full-table query on t_topic, t_message and t_user_message. Each
	 * row is printed on one line, its values separated by three spaces, followed by the query text
	 * and the row count. main calls this only with those three modes.
	 */
	public static void functionSelect( int select, Statement stmt ) 
	{
		String sql_T_TOPIC        = "select * from t_topic";
		String sql_T_MESSAGE      = "select * from t_message";
		String sql_T_USER_MESSAGE = "select * from t_user_message";
		
		String    sql    = null;
		ResultSet result = null;
		
		try 
		{
			if( select == 3 ) 
			{
				sql = sql_T_TOPIC;
			}
			
			if( select == 4 ) 
			{
				sql = sql_T_MESSAGE;	
			}
			
			if( select == 5 ) 
			{
				sql = sql_T_USER_MESSAGE;	
			}
			
			result = stmt.executeQuery( sql );
			
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			System.out.println( "faile : " + sql );
		}
		
		// A failed query leaves result null, so only the failure line is printed.
		if( result == null ) 
		{
			return;
		}
		
		try 
		{
			int count = 0;
			
			while (result.next()) 
			{	
				count++;
				
				// JDBC columns are 1-based, so j + 1 turns the 0-based counter into
				// 1..columnCount; with 3 columns the values of columns 1, 2 and 3 print. A SQL
				// NULL prints as the word null.
				for( int j = 0; j < result.getMetaData().getColumnCount(); j++ ) 
				{
					
					String value = result.getString(j + 1);
					System.out.print( value );
					System.out.print("   ");
				}
				System.out.println("");
			}
			
			// These lines follow the rows, so an empty table shows only these two lines, with
			// count 0.
			System.out.println( "sql : " + sql );
			System.out.println( "count : " + count );
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			result.close();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs fourteen DDL statements in order, each in its own try, so a failure such as an object
	 * that already exists is printed and the next statement still runs. The value printed after
	 * each numbered step is what executeUpdate returns for a statement that changes no rows.
	 */
	public static void functionCreate( Statement stmt ) 
	{
		System.out.println("table create");
		int nRow = 0;
		
		try 
		{
			// The unique constraint makes a second row with the same USER_ID, TOPIC_TYPE and
			// TOPIC_ID fail on insert.
			nRow = stmt.executeUpdate(
					"CREATE TABLE t_topic ("
							+ "ID NUMBER PRIMARY KEY, "
							+ "USER_ID \t\tVARCHAR2(32) \tNOT NULL, "
							+ "TOPIC_TYPE \tVARCHAR2(4) \tNOT NULL, "
							+ "TOPIC_ID \t\tVARCHAR2(256)\tNOT NULL, "
							+ "REGISTER_DATE \tVARCHAR2(14), "
							+ "ACTIVE VARCHAR2(1) NOT NULL, "
							+ "unique(USER_ID,TOPIC_TYPE,TOPIC_ID)"
							+ ")"
					);
			
			System.out.println( "1 CREATE TABLE t_topic : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			// Each sequence is created before its trigger. The trigger copies the next sequence
			// value into NEW.ID on every insert, so IDs run 1, 2, 3 and so on.
			nRow = stmt.executeUpdate(
					"CREATE SEQUENCE t_topic_sequence START WITH 1 INCREMENT BY 1"
					);
			
			System.out.println( "2 CREATE SEQUENCE t_topic_sequence : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE OR REPLACE TRIGGER t_topic_trigger BEFORE INSERT ON t_topic "
					+ "FOR EACH ROW BEGIN SELECT t_topic_sequence.nextval INTO :NEW.ID "
					+ "FROM dual; END;"
					);
			
			System.out.println( "3 CREATE OR REPLACE TRIGGER t_topic_trigger : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			// t_message has no sequence or trigger; its key is the MESSAGE_ID supplied by the
			// inserting code.
			nRow = stmt.executeUpdate(
					"CREATE TABLE t_message (  "
							+ "MESSAGE_ID \tVARCHAR2(40)\tNOT NULL, "
							+ "TOPIC_TYPE \tVARCHAR2(4)\t\tNOT NULL, "
							+ "TOPIC_ID \t\tVARCHAR2(256)\tNOT NULL, "
							+ "MESSAGE_BODY \tVARCHAR2(4000)\tNOT NULL, "
							+ "REGISTER_DATE \tVARCHAR2(14), "
							+ "PRIMARY KEY (MESSAGE_ID)"
							+ ")"
					);
			
			System.out.println( "4 CREATE TABLE t_message : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE TABLE t_user_message (id NUMBER PRIMARY KEY, "
							+ " USER_ID \t\tVARCHAR2(32)\tNOT NULL, "
							+ "MESSAGE_ID \tVARCHAR2(40)\tNOT NULL, "
							+ "MESSAGE_STATE \tVARCHAR2(1)\t\tNOT NULL, "
							+ "CHECK_DATE \tVARCHAR2(14)"
							+ ")"
					);
			
			System.out.println( "5 CREATE TABLE t_user_message : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE SEQUENCE t_user_message_sequence START WITH 1 INCREMENT BY 1"
					);
			
			System.out.println( "6 CREATE SEQUENCE t_user_message_sequence : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE OR REPLACE TRIGGER t_user_message_trigger BEFORE INSERT ON t_user_message "
					+ "FOR EACH ROW BEGIN SELECT t_user_message_sequence.nextval INTO :NEW.ID "
					+ "FROM dual; END;"
					);
			
			System.out.println( "7 CREATE OR REPLACE TRIGGER t_user_message_trigger : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			// Only one row may exist for each pair of USER_ID and DEVICE_TOKEN.
			nRow = stmt.executeUpdate(
					"CREATE TABLE t_mobile("
							+ "ID NUMBER PRIMARY KEY, "
							+ "USER_ID     VARCHAR2(32)   NOT NULL, "
							+ "DEVICE_TOKEN   VARCHAR2(256)  NOT NULL, "
							+ "OS          VARCHAR2(1)    NOT NULL, "
							+ "OS_VERSION  VARCHAR2(20), "
							+ "REGISTER  VARCHAR2(1), "
							+ "ACTIVE      VARCHAR2(1),"
							+ "unique(USER_ID, DEVICE_TOKEN)"
							+ ")"
					);
			
			System.out.println( "8 CREATE TABLE t_mobile : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE SEQUENCE t_mobile_sequence START WITH 1 INCREMENT BY 1"
					);
			
			System.out.println( "9 CREATE SEQUENCE t_mobile_sequence : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE OR REPLACE TRIGGER t_mobile_trigger BEFORE INSERT ON t_mobile "
					+ "FOR EACH ROW BEGIN SELECT t_mobile_sequence.nextval INTO :NEW.ID "
					+ "FROM dual; END;"
					);
			
			System.out.println( "10 CREATE OR REPLACE TRIGGER t_mobile_trigger : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		try 
		{
			// Only one row may exist for each pair of MESSAGE_ID and DEVICE_TOKEN.
			nRow = stmt.executeUpdate(
					"CREATE TABLE t_notification("
							+ "ID NUMBER PRIMARY KEY, "
							+ "MESSAGE_ID  VARCHAR2(40)    NOT NULL, "
							+ "DEVICE_TOKEN   VARCHAR2(256)   NOT NULL, "
							+ "TOPIC_TYPE  VARCHAR2(4)     NOT NULL, "
							+ "TOPIC_ID    VARCHAR2(256), "
							+ "MESSAGE     VARCHAR2(4000), "
							+ "CHECK_DATE        VARCHAR2(14), "
							+ "RESULT      VARCHAR2(1),  "
							+ "ERROR_CODE  VARCHAR2(30), "
							+ "unique(MESSAGE_ID, DEVICE_TOKEN)"
							+ ")"
					);
			
			System.out.println( "11 CREATE TABLE t_notification : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE SEQUENCE t_notification_sequence START WITH 1 INCREMENT BY 1"
					);
			
			System.out.println( "12 CREATE SEQUENCE t_notification_sequence : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			nRow = stmt.executeUpdate(
					"CREATE OR REPLACE TRIGGER t_notification_trigger BEFORE INSERT ON t_notification "
					+ "FOR EACH ROW BEGIN SELECT t_notification_sequence.nextval INTO :NEW.ID "
					+ "FROM dual; END;"
					);
			
			System.out.println( "13 CREATE OR REPLACE TRIGGER t_notification_trigger : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try 
		{
			// Created last because T_USER_MESSAGE must already exist. It serves lookups by USER_ID
			// alone or by USER_ID and MESSAGE_ID together.
			nRow = stmt.executeUpdate(
					"CREATE INDEX IDX_USER_MESSAGE On T_USER_MESSAGE (USER_ID,MESSAGE_ID)"
					);
					
			System.out.println( "14 CREATE INDEX IDX_USER_MESSAGE : " + nRow );
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Drops the index, the five tables, the four triggers and the four sequences, each in its own
	 * try, so a missing object prints a fail line and the remaining drops still run. The index
	 * goes before its table, and each sequence goes after the trigger that reads it.
	 */
	public static void functionDelete( Statement stmt ) 
	{
		System.out.println("table delete");
		

		try 
		{
			stmt.executeUpdate(
					"DROP INDEX IDX_USER_MESSAGE"
					);
			
			// Success lines do not name the object; only fail lines do.
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : IDX_USER_MESSAGE" );
		}
		
		
		try 
		{
			stmt.executeUpdate(
					"DROP TABLE T_TOPIC"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : T_TOPIC" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"DROP TABLE T_USER_MESSAGE"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : T_USER_MESSAGE" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"DROP TABLE T_MESSAGE"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : T_MESSAGE" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"DROP TABLE T_MOBILE"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : T_MOBILE" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"DROP TABLE T_NOTIFICATION"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : T_NOTIFICATION" );
		}
		
		
		
		try 
		{
			stmt.executeUpdate(
					"drop TRIGGER t_topic_trigger"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_topic_trigger" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"drop TRIGGER t_user_message_trigger"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_user_message_trigger" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"drop TRIGGER t_mobile_trigger"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_mobile_trigger" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"drop TRIGGER t_notification_trigger"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_notification_trigger" );
		}
		
		
		try 
		{	
			stmt.executeUpdate(
					"drop SEQUENCE t_topic_sequence"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_topic_sequence" );
		}
		
		
		
		try 
		{
			stmt.executeUpdate(
					"drop SEQUENCE t_user_message_sequence"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_user_message_sequence" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"drop SEQUENCE t_mobile_sequence"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_mobile_sequence" );
		}
		
		try 
		{
			stmt.executeUpdate(
					"drop SEQUENCE t_notification_sequence"
					);
			
			System.out.println( "--> success : " );
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			System.out.println( "--> fail : t_notification_sequence" );
		}
	}
	
}
