/*
 * Runs a line-based text console for the push server monitor over NIO socket channels. Each
 * analyze call reads one line, finds the session's PushMonitorServant by an id derived from the
 * channel, and moves it through a login state machine (ID_REQUESTED, then PASSWORD_REQUESTED, then
 * LOGINED, falling back to NONE and a fresh id prompt). Once logged in, it dispatches parsed
 * commands either to the PushMonitorService given through setProtocolUser (status, trace,
 * shutdown, push, user lookup) or to plain JDBC statements on the t_topic table through the
 * optional DBCPService. Replies go through writeMessageAndPrompt and write into IOUtil, and most
 * of them end with the "X-PUSH> " prompt. startService must run before any input is analyzed,
 * because it resolves the authenticator and the database pool.
 */
package com.talrifen.xpush.service.monitor;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.io.ReadZeroException;
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configured through its setters as a service; startService then resolves the named authenticator
 * and database pool services before the protocol handles any channel.
 */
public class PushMonitorProtocolService extends ServiceBase implements PublishProtocol {
    /**
     * Logger for the runtime class; createServant also hands this same instance to every servant
     * it builds.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Appended after each reply by writeMessageAndPrompt, so the client always sees it as the last
     * thing on the line it types into.
     */
    static final String PROMPT = new String("X-PUSH> ");
    /**
     * Passed unchanged to each PushMonitorServant built in createServant; -1 is the value when
     * setKeepAlive is never called.
     */
    private long keepAlive = -1;
    /**
     * Required: startService throws IllegalArgumentException when this is still null.
     */
    private ServiceName authenticatorServiceName;
    /**
     * Resolved in startService and used by doLogin; createServant also passes it to each servant,
     * so servants created before startService receive null.
     */
    private Authenticator authenticator;

    /**
     * Created in the constructor, so the zero-read setters below can be used before startService.
     */
    private IOUtil ioUtil;
    /**
     * Set only through setProtocolUser; it owns the servants, traces, status reports and shutdown
     * actions that analyze delegates to.
     */
    PushMonitorService pushMonitor;

    /**
     * Optional: when null no pool is looked up, and doHelp shows the help text without the topic
     * commands.
     */
    private ServiceName dbcpServiceName = null;
    /**
     * Looked up in startService only when dbcpServiceName is set; every topic command takes its
     * connection from here.
     */
    private DBCPService dbcpService = null;

    public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}
	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}
	public ServiceName getAuthenticatorServiceName() {
        return authenticatorServiceName;
    }
    public void setAuthenticatorServiceName(ServiceName serviceName) {
        this.authenticatorServiceName = serviceName;
    }
    public void setKeepAlive(long millis) {
        this.keepAlive = millis;
    }
    public long getKeepAlive() {
        return keepAlive;
    }
    /**
     * Delegates to the IOUtil built in the constructor, so the value lives in ioUtil rather than
     * in this class.
     */
    public void setZeroReadMaxCount(int max) {
        ioUtil.setZeroReadMaxCount(max);
    }
    public int getZeroReadMaxCount() {
        return ioUtil.getZeroReadMaxCount();
    }
    public void setZeroReadSleepTime(long millis) {
        ioUtil.setZeroReadSleepTime(millis);
    }
    public long getZeroReadSleepTime() {
        return ioUtil.getZeroReadSleepTime();
    }
    /**
     * The cast means any ProtocolUser that isn't a PushMonitorService fails here with
     * ClassCastException, before any session is analyzed.
     */
    public void setProtocolUser(ProtocolUser protocolUser) {

        pushMonitor = (PushMonitorService) protocolUser;
    }


    /**
     * Builds the IOUtil right away so configuration setters that delegate to it can run before the
     * service starts.
     */
    public PushMonitorProtocolService() {
        this.ioUtil = new IOUtil();
    }
    /**
     * Checks the authenticator name first, so a missing name stops startup before any lookup; the
     * database pool is looked up only if named.
     */
    @Override
    public void startService() throws Exception {
        if (authenticatorServiceName == null) {
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
        }
        // The object registered under the name is cast to Authenticator; a different type fails
        // startup with ClassCastException.
        authenticator = (Authenticator) ServiceManagerFactory.getServiceObject(authenticatorServiceName);

        if (dbcpServiceName != null) {
            dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
        }
    }

    /**
     * Handles one line from a ready channel: the servant's status decides whether the line is a
     * login id, a password or a command. Login failures reset the status to NONE and call
     * doRequestId, which puts the servant back at ID_REQUESTED. Exceptions that end the session
     * eject the servant and are rethrown, while bad commands and charset errors only send a
     * message.
     */
    @Override
    public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
        // Built the same way as in createServant, so findServant returns the servant registered
        // for this channel.
        String servantId = this.ioUtil.createSessionID(socketChannel);
        try {
            PushMonitorServant servant = this.pushMonitor.findServant(servantId);
    
            // Reads up to the end of the line; a ReadZeroException from here is caught at the
            // bottom and leaves the session untouched.
            byte inputBytes[] = this.ioUtil.readBytesToEOL(socketChannel);
    
            // This decoded copy uses the platform default charset and is only used for login
            // fields and logging; command parsing at the dispatch step gets the raw bytes and the
            // servant's own charset.
            String inputByteString = new String(inputBytes);
    
            // In this state the whole line is the login id; the servant then moves on to
            // PASSWORD_REQUESTED.
            if (servant.isStatus("ID_REQUESTED")) {
                logger.debug("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : input id='" + inputByteString + "'");
    
                servant.getUserProfile().setId(inputByteString.toString());
                doRequestPassword(servant);
            }
            else if (servant.isStatus("PASSWORD_REQUESTED")) {
                servant.getUserProfile().setPassword(inputByteString.toString());
                try {
                    if (doLogin(servant)) {
                        logger.debug("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : login success.");
                        servant.setStatus("LOGINED");
                        writePrompt(socketChannel);
                    }
                    else {
                        String userId = servant.getUserProfile().getId();
                        String password = servant.getUserProfile().getPassword();
                        logger.debug("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : login failed. userId='" + userId + "'");
                        // NONE is only transient here: doRequestId immediately sets ID_REQUESTED,
                        // so the client restarts at the id prompt.
                        servant.setStatus("NONE");
                        write(socketChannel, new StringBuffer(MESSAGE.LOGIN_FAIL).append(IOUtil.LFCR));
                        doRequestId(servant);
                    }
                }
                catch (AuthenticateSystemException e) {
                    logger.warn("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : login failed. auth system error. e=" + e);
                    servant.setStatus("NONE");
                    write(socketChannel, new StringBuffer(MESSAGE.LOGIN_FAIL).append(" : ").append(MESSAGE.SYSTEM_ERROR).append(IOUtil.LFCR));
                    doRequestId(servant);
                }
            }
            else if (servant.isStatus("LOGINED") == false) {
                servant.setStatus("NONE");
                write(socketChannel, new StringBuffer(MESSAGE.PLEASE_LOGIN_FIRST).append(IOUtil.LFCR));
                doRequestId(servant);
            }
            else {
                // An empty line just shows the prompt again without parsing.
                if (inputByteString == null || inputByteString.length() == 0) {
                    writePrompt(socketChannel);
                } else {
                    // The previous command is passed to the parser, so how a line is read can
                    // depend on the last command that parsed; a null result means the line isn't a
                    // known command.
                    PushMonitorCommand command = PushMonitorCommandFactory.parseCommand(inputBytes, servant.lastCommand, servant.getCharsetName());
                    if (command == null) {
                        logger.debug("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : invalid command. command=" + inputByteString);
                        writeMessageAndPrompt(socketChannel, MESSAGE.INVALID_COMMAND);
                    }
                    else {
                        // Only lines that parse successfully replace lastCommand, so an invalid
                        // line leaves the previous command in place.
                        servant.lastCommand = command;
                        logger.debug("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : command='" + inputByteString + "'");

                        // Command types are compared in a fixed chain; the first matching type
                        // runs its handler, and each handler writes its own reply.
                        if (PushMonitorCommand.TYPE.HELP.equals(command.getCommandType())) {
                            doHelp(servant);
                        } else if (PushMonitorCommand.TYPE.QUIT.equals(command.getCommandType())) {
                            doQuit(servant, selectionKey);
                        } else if (PushMonitorCommand.TYPE.SHOW_STATUS.equals(command.getCommandType())) {
                            // Defaults to 0: "show status" and "show status abc" both give 0,
                            // because the parse failure is swallowed, while "show status 2" gives
                            // 2.
                            int detailLevel = 0;
                            String detailLevelByteString = command.getParameter(0);
                            if (detailLevelByteString != null) {
                                try {
                                    detailLevel = Integer.parseInt(detailLevelByteString);
                                } catch (Exception e) {
                                }
                            }
                            String monitorReport = this.pushMonitor.getMonitorReport(detailLevel).toString();
                            writeMessageAndPrompt(socketChannel, monitorReport);
                        } else if (PushMonitorCommand.TYPE.RESET_STATUS.equals(command.getCommandType())) {
                            // Resets the counters first, so the report written next reflects the
                            // cleared state and uses the no-argument report.
                            this.pushMonitor.resetStatus();
                            String monitorReport = this.pushMonitor.getMonitorReport();
                            writeMessageAndPrompt(socketChannel, monitorReport);
                        } else if (PushMonitorCommand.TYPE.SHOW_TRACE.equals(command.getCommandType())) {
                            // Starts streaming trace output to this servant; no prompt is written
                            // until the trace is stopped.
                            doStartTrace(servant);
                        } else if (PushMonitorCommand.TYPE.STOP_TRACE.equals(command.getCommandType())) {
                            // "stop trace" and its short form "." both end in doStopTrace.
                            doStopTrace(servant);
                        } else if (PushMonitorCommand.TYPE.STOP_TRACE_SHORT.equals(command.getCommandType())) {
                            doStopTrace(servant);
                        } else if (PushMonitorCommand.TYPE.SHUTDOWN.equals(command.getCommandType())) {
                        	// Each shutdown variant writes the prompt first and then hands the
                        	// work to pushMonitor.
                        	doShutdown(servant);
                        } else if (PushMonitorCommand.TYPE.SHUTDOWN_SAFE.equals(command.getCommandType())) {
                        	doShutdownSafe(servant);
                        }
                        else if (PushMonitorCommand.TYPE.SHUTDOWN_PROVIDER.equals(command.getCommandType())) {
                        	doShutdownProvider(servant);
                        }
                        else if (PushMonitorCommand.TYPE.SHUTDOWN_HAZELCAST.equals(command.getCommandType())) {
                        	doShutdownHazelcast(servant);
                        }
                         else if (PushMonitorCommand.TYPE.PUSH.equals(command.getCommandType())) {
                            doPush(servant, command);
                        } else if (PushMonitorCommand.TYPE.ADD_TOPICS.equals(command.getCommandType())) {
                            // Bulk insert from a comma-separated file under the conf directory.
                            doFileInsertQuery(servant, command);
                        } else if (PushMonitorCommand.TYPE.ADD_TOPIC.equals(command.getCommandType())) {
                            // Single-row insert from a colon-separated userID:topicType:topicID
                            // parameter.
                            doInsertQuery(servant, command);
                        } else if (PushMonitorCommand.TYPE.DEL_TOPIC.equals(command.getCommandType())) {
                            // Delete and search share makeWhereQueur, so "*" works as a wildcard
                            // field in both.
                            doDeleteQuery(servant, command);
                        } else if (PushMonitorCommand.TYPE.SEARCH_TOPIC.equals(command.getCommandType())) {
                            doSearchTopic(servant, command);
                        } else if (PushMonitorCommand.TYPE.USER.equals(command.getCommandType())) {
                            // The user id is the first parameter; string concatenation turns a
                            // null lookup result into the text "null".
                            String userID = command.getParameter(0);
                            String userInfo = this.pushMonitor.getFindUser(userID) + IOUtil.LFCR;
                            writeMessageAndPrompt(socketChannel, userInfo);
                        }
                    }
                }
            }
        }
        catch (IllegalArgumentException e) {
            writeMessageAndPrompt(socketChannel, MESSAGE.INVALID_COMMAND);
        }
        catch (ProtocolMismatchException e) {
            this.pushMonitor.ejectServant(servantId, "e=" + e);
            throw e;
        }
        catch (ConnectionClosedException e) {
            this.pushMonitor.ejectServant(servantId, null);
            throw e;
        }
        catch (UnsupportedEncodingException e) {
            writeMessageAndPrompt(socketChannel, MESSAGE.INCORRECT_CHARSET);
        }
        catch (IOException e) {
            this.pushMonitor.ejectServant(servantId, "e=" + e);
            throw e;
        }
        catch (RuntimeException e) {
            this.pushMonitor.ejectServant(servantId, "e=" + e);
            throw e;
        }
        catch (Error e) {
            this.pushMonitor.ejectServant(servantId, "e=" + e);
            throw e;
        } catch (ReadZeroException e) {
            // 아무것도 죽이지 않는다.
        }
    }
	/**
	 * Returns the current time as a 14-digit string of year, month, day, hour (24-hour), minute
	 * and second in the JVM default time zone; it builds a new formatter on each call, so calls
	 * never share one.
	 */
	String getToDayDate() {
		long date = System.currentTimeMillis();
		Date datetime = new Date(date);
		SimpleDateFormat siFormat = new SimpleDateFormat();
		siFormat.applyPattern("yyyyMMddHHmmss");
		String strDatetime = siFormat.format(datetime);
		return strDatetime;
	}

	// 작은따옴표를 두 번 써서 값이 SQL 문자열 리터럴을 닫지 못하게 한다.
	private static String escapeSqlValue(String value) {
		// For example, it's becomes it''s inside the quoted value.
		return value.replace("'", "''");
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check;
	 * for example, "conf/../other.txt" resolves outside conf and returns false. The separator is
	 * added so that a sibling such as conf2/a does not match the base conf just by sharing its
	 * prefix; a base that already ends in a separator, such as a root, is used as is.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Splits the first parameter with regex and requires exactly three parts. For example,
	 * "u1:T:42" with ":" gives ('u1', 'T', '42', <now>, 'Y'). Because String.split drops trailing
	 * empty strings, "u1:T:" yields two parts and is rejected; the regex argument is a regular
	 * expression, not a literal.
	 */
	String makeInsertValueQueur(PushMonitorCommand command, String regex) throws MonitorConsolException {
		
		String parameter = command.getParameter(0);
		String[] UserID_TokenType_TokenId = parameter.split(regex);
		if (UserID_TokenType_TokenId.length != 3) {
			throw new MonitorConsolException("invalid command. type help for help (" + command.getCommandType() + " " + parameter + ")");
		}
		
		String valuesQuery = null;
	    boolean check = false;
	    
	    // The five values follow the column order of the insert statement in runInsertQuery:
	    // USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE, with ACTIVE always 'Y'.
	    valuesQuery = String.format("('%s', '%s', '%s', '%s', '%s')",
	    		escapeSqlValue(UserID_TokenType_TokenId[0]),
		    	escapeSqlValue(UserID_TokenType_TokenId[1]),
		    	escapeSqlValue(UserID_TokenType_TokenId[2]),
		    	getToDayDate(),
		    	"Y");
	    
	    return valuesQuery;
	}
	
	/**
	 * Per-line variant used for file import: it takes the raw line instead of a command parameter.
	 * Its error text ends in LFCR, but doFileInsertQuery only logs that text before replacing it
	 * with the summary.
	 */
	String makeInsertValueQueur(String command, String line, String regex) throws MonitorConsolException {
		
		String parameter = line;
		String[] UserID_TokenType_TokenId = parameter.split(regex);
		if (UserID_TokenType_TokenId.length != 3) {
			throw new MonitorConsolException("invalid command. type help for help (" + command + " " + parameter + ")" + IOUtil.LFCR);
		}
		
		String valuesQuery = null;
	    boolean check = false;
	    
	    valuesQuery = String.format("('%s', '%s', '%s', '%s', '%s')",
	    		escapeSqlValue(UserID_TokenType_TokenId[0]),
		    	escapeSqlValue(UserID_TokenType_TokenId[1]),
		    	escapeSqlValue(UserID_TokenType_TokenId[2]),
		    	getToDayDate(),
		    	"Y");
	    
	    return valuesQuery;
	}
    /**
     * Builds an AND of equality tests for the fields that aren't "*". For example, "u1:*:42" gives
     * USER_ID='u1' and TOPIC_TYPE is skipped, then TOPIC_ID='42'. "*:*:*" returns null, which
     * runSelectQuery and runDeleteQuery both treat as "no where clause", meaning the whole table.
     */
    String makeWhereQueur(PushMonitorCommand command) throws MonitorConsolException {
    	
		String parameter = command.getParameter(0);
		String[] UserID_TokenType_TokenId = parameter.split(":");
		
	    String whereQuery = null;
	    boolean check = false;   
		// Validation happens after the split but before any field is read, so fewer than three
		// parts never indexes past the array.
		if (UserID_TokenType_TokenId.length != 3) {
			throw new MonitorConsolException("invalid command. type help for help (" + command.getCommandType() + " " + parameter + ")");
		}
		
	    if (!(UserID_TokenType_TokenId[0].equals("*"))) {
	    	whereQuery = "USER_ID='" + escapeSqlValue(UserID_TokenType_TokenId[0]) + "'";
	    	check = true;
	    } 		        
	    if (!(UserID_TokenType_TokenId[1].equals("*"))) {
	    	if (check) {
	    		whereQuery = whereQuery + " and TOPIC_TYPE='" + escapeSqlValue(UserID_TokenType_TokenId[1]) + "'";
	    	} else {
	    		whereQuery = "TOPIC_TYPE='" + escapeSqlValue(UserID_TokenType_TokenId[1]) + "'";
	    		check = true;
	    	}
	    }
	    if (!(UserID_TokenType_TokenId[2].equals("*"))) {
	    	if (check) {
	    		whereQuery = whereQuery + " and TOPIC_ID='" + escapeSqlValue(UserID_TokenType_TokenId[2]) + "'";
	    	} else {
	    		whereQuery = "TOPIC_ID='" + escapeSqlValue(UserID_TokenType_TokenId[2]) + "'";
	    		check = true;
	    	}
	    }
	    
	    return whereQuery;
    }
    /**
     * Runs the select on the caller's connection, which it does not close. It reads all rows
     * first, then formats a header plus one line per row using only USER_ID, TOPIC_TYPE and
     * TOPIC_ID in padded columns. With no matching rows, only the header line comes back.
     */
    public String runSelectQuery(Connection dbCon, String whereQuery) throws MonitorConsolException {
    	
        String sql = null;
        String sqlResult = null;

        if (whereQuery != null) {
        	sql = "select USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE from t_topic where " + whereQuery;
        } else {
        	sql = "select USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE from t_topic";
        }
        
        ResultSet result = null;
        Statement stmt = null;
        List<String[]> list = new ArrayList<String[]>();
        String[] columnValue = null;
    	
    	try {
			stmt = dbCon.createStatement();
			result = stmt.executeQuery(sql);

    		int count = 0;
    		while (result.next()) {
    			count++;
    			// The metadata column count is 4 for this select, so each row array holds USER_ID,
    			// TOPIC_TYPE, TOPIC_ID and REGISTER_DATE.
    			columnValue=new String[result.getMetaData().getColumnCount()];
    			for (int j = 0; j < result.getMetaData().getColumnCount(); j++) {
    				columnValue[j] = result.getString(j + 1);
    			}
    			list.add(columnValue);			
    		}
    		
            // Columns are left-aligned and padded to 20 and 12 characters; longer values push the
            // following columns to the right instead of being cut.
            sqlResult = String.format("%-20s %-12s %s", "User_ID", "Topic_TYPE", "Topic_ID");
            sqlResult = sqlResult + IOUtil.LFCR;

    		for(int i = 0; i < list.size(); i++) {
    			columnValue = list.get(i);
                sqlResult = sqlResult + String.format("%-20s %-12s %s", columnValue[0], columnValue[1], columnValue[2]);
                sqlResult = sqlResult + IOUtil.LFCR;
    		}
	    	
		} catch (SQLException e) {
            // Each line of the driver message is joined with LFCR, so a multi-line error shows
            // correctly on the console; the text is carried in MonitorConsolException for the
            // caller to display.
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "SQLException occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
			throw new MonitorConsolException(sqlResult);
		} finally {        	
	    	try {
				if (result != null) {
                    result.close();
                }
				if (stmt != null) {
				    stmt.close();
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}	
    	
    	return sqlResult;
    } 
    /**
     * Executes one insert on the caller's connection and commits in finally, after closing the
     * statement. The commit therefore also runs when the insert failed. If the commit throws, the
     * exception from finally is the one the caller sees. The connection itself stays open for the
     * caller.
     */
    public void runInsertQuery(Connection dbCon, String valuesQuery) throws MonitorConsolException {
        String sql = null;
        String sqlResult = null;

    	// valuesQuery must be a single parenthesized tuple such as the one built by
    	// makeInsertValueQueur.
    	sql = "insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values " + valuesQuery;
        
        ResultSet result = null;
        Statement stmt = null;
        List<String[]> list = new ArrayList<String[]>();
        String[] columnValue = null;
    	
    	try {
			stmt = dbCon.createStatement();

			stmt.executeUpdate(sql);
	    	
		} catch (SQLException e) {
			sqlResult = "SQLException occured: ";
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
			throw new MonitorConsolException(sqlResult);
		} finally {        	
	    	try {
				if (result != null) {
                    result.close();
                }
				if (stmt != null) {
				    stmt.close();
				}
				// Each insert is committed on its own, so during a file import the rows that
				// succeeded stay committed even if later lines fail.
				dbCon.commit();
			} catch (SQLException e) {
	            String errorMessage = e.getLocalizedMessage(); 
	            String [] errorResultMessage = errorMessage.split("\n");
	            sqlResult = "SQLException occured: ";
	            for (int i = 0; i < errorResultMessage.length; i++) {
	                sqlResult = sqlResult + errorResultMessage[i];
	                sqlResult = sqlResult + IOUtil.LFCR;
	            }
				throw new MonitorConsolException(sqlResult);
			}
		}	
    } 
    /**
     * Returns the affected row count followed by " row deleted"; for example, three matching rows
     * give "3 row deleted". A null where clause deletes every row of t_topic.
     */
    public String runDeleteQuery(Connection dbCon, String whereQuery) throws MonitorConsolException {
        String sql = null;
        String sqlResult = null;

        if (whereQuery != null) {
        	sql = "delete from t_topic where " + whereQuery;
        } else {
        	sql = "delete from t_topic";
        }
        
        ResultSet result = null;
        Statement stmt = null;
        List<String[]> list = new ArrayList<String[]>();
        String[] columnValue = null;

    	try {
			stmt = dbCon.createStatement();

			// executeUpdate returns the number of rows removed; the empty-string prefix turns it
			// into text.
			sqlResult = "" + stmt.executeUpdate(sql);
	    	
		} catch (SQLException e) {
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "SQLException occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
			throw new MonitorConsolException(sqlResult);
		} finally {        	
	    	try {
				if (result != null) {
                    result.close();
                }
				if (stmt != null) {
				    stmt.close();
				}
				// Commits after closing the statement, like runInsertQuery; a commit failure
				// replaces any earlier result with a MonitorConsolException.
				dbCon.commit();
			} catch (SQLException e) {
	            String errorMessage = e.getLocalizedMessage(); 
	            String [] errorResultMessage = errorMessage.split("\n");
	            sqlResult = "SQLException occured: ";
	            for (int i = 0; i < errorResultMessage.length; i++) {
	                sqlResult = sqlResult + errorResultMessage[i];
	                sqlResult = sqlResult + IOUtil.LFCR;
	            }
				throw new MonitorConsolException(sqlResult);
			}
		}
    	
    	sqlResult = sqlResult + " row deleted";
    	
    	return sqlResult;
    }
    
    /**
     * Imports topics from a file named by the first parameter, resolved under the conf directory
     * of the xpush.home system property. Each line must be "user,type,id"; lines are inserted one
     * by one, and failures are counted rather than stopping the loop. For example, a file with
     * three lines where one has only two fields replies "Success 2 row added (Fail Count : 1)".
     */
    public void doFileInsertQuery(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException {
        Connection dbCon = null;
        String sqlResult = null;
        
        BufferedReader file = null;
        
        // 등록할 topic 파일을 읽는다.(파일은 xpush.home 시스템 속성 아래의 conf 디렉터리에 있다.)
        String confPath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf";
        // The parameter is joined onto the conf path as given, so it may contain subdirectories or
        // ".."; the containment check that follows decides whether it is accepted.
        String contextPath = confPath + System.getProperty("file.separator") + command.getParameter(0);
        
        try {
            // A path that resolves outside conf is reported with the same "File Not Found" text as
            // a file that really is missing.
            if (!isInsideDirectory(confPath, contextPath)) {
                throw new FileNotFoundException(contextPath);
            }
            file = new BufferedReader(new FileReader(contextPath));
            
            String line = null;
            
            // The connection is taken only after the file opened, so a missing or rejected file
            // never uses a pooled connection.
            dbCon = this.dbcpService.getConnection();
            
            int successCount = 0;
            int failCount = 0;
            //파일에서 읽은 topic을 db에 저장한다.
            while((line = file.readLine()) != null){
            	try {
		        	String valuesQuery = makeInsertValueQueur(command.getCommandType(), line, ",");
		            runInsertQuery(dbCon, valuesQuery);
		            successCount++;
            	} catch(MonitorConsolException e) {
	               // Keeps the last per-line error only for the log line below; the summary
	               // replaces it once the loop ends.
	               sqlResult = e.getMessage();
	               failCount++;
	               logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
            	}
            }
            
            sqlResult = "Success " + successCount + " row added (Fail Count : " + failCount + ")";
            
            
        } catch(FileNotFoundException e){
        	sqlResult = contextPath + " File Not Found";
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
        } catch(IOException e){
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "IOException occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
        } catch(SQLException e){
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "SQLException occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
        } catch(Exception e) {
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "Exception occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} 
        
        // Closing happens after the catches rather than in finally; if closing fails, its error
        // text replaces the summary in the reply.
        if (file != null) {
            try {
            	file.close();
            } catch(IOException e){
                sqlResult = "IOException occured: ";
                String errorMessage = e.getLocalizedMessage(); 
                String [] errorResultMessage = errorMessage.split("\n");
                for (int i = 0; i < errorResultMessage.length; i++) {
                    sqlResult = sqlResult + errorResultMessage[i];
                    sqlResult = sqlResult + IOUtil.LFCR;
                }
            	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
            } 
        }
        // The pooled connection is closed here, after the file, and a close failure again replaces
        // the reply text.
        if (dbCon != null) {
        	try {
				dbCon.close();
			} catch (SQLException e) {
                String errorMessage = e.getLocalizedMessage(); 
                String [] errorResultMessage = errorMessage.split("\n");
                sqlResult = "SQLException occured: ";
                for (int i = 0; i < errorResultMessage.length; i++) {
                    sqlResult = sqlResult + errorResultMessage[i];
                    sqlResult = sqlResult + IOUtil.LFCR;
                }
            	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
			}
        }

        writeMessageAndPrompt(servant.getSocketChannel(), sqlResult);
    }
    /**
     * Inserts one row from a colon-separated parameter. The success and fail counters can only
     * reach 0 or 1 for the main step, and the reply is always the summary line. For example,
     * success gives "Success 1 row added (Fail Count : 0)", while a successful insert whose
     * connection close fails gives "Success 1 row added (Fail Count : 1)".
     */
    public void doInsertQuery(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException{
        Connection dbCon = null;
        String sqlResult = null;
        int successCount = 0;
        int failCount = 0;

        try {
        	dbCon = this.dbcpService.getConnection();
        	// The connection is taken before parsing, so a malformed parameter still opens and
        	// then closes a connection.
        	String valuesQuery = makeInsertValueQueur(command, ":");
            runInsertQuery(dbCon, valuesQuery);
            successCount++;
        } catch(MonitorConsolException e) {
           sqlResult = e.getMessage();
           failCount++;
           logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
        } catch(SQLException e) {
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "SQLException occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
            failCount++;
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} catch(Exception e) {
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "Exception occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
            failCount++;
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} 
        if (dbCon != null) {
        	try {
				dbCon.close();
			} catch (SQLException e) {
	            String errorMessage = e.getLocalizedMessage(); 
	            String [] errorResultMessage = errorMessage.split("\n");
	            sqlResult = "SQLException occured: ";
	            for (int i = 0; i < errorResultMessage.length; i++) {
	                sqlResult = sqlResult + errorResultMessage[i];
	                sqlResult = sqlResult + IOUtil.LFCR;
	            }
	            failCount++;
            	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
			}
        }

        // Overwrites any error text set above, so error details reach only the log, not the
        // client.
        sqlResult = "Success " + successCount + " row added (Fail Count : " + failCount + ")";
        
        writeMessageAndPrompt(servant.getSocketChannel(), sqlResult);
    }

    /**
     * Deletes rows matching the wildcard pattern and replies with runDeleteQuery's "N row deleted"
     * text or the error message; a failure while closing the connection replaces that reply.
     */
    public void doDeleteQuery(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException{
        Connection dbCon = null;
        String sqlResult = null;

        try {
        	dbCon = this.dbcpService.getConnection();
        	String whereQuery = makeWhereQueur(command);
        	sqlResult = runDeleteQuery(dbCon, whereQuery);
        } catch(MonitorConsolException e) {
           sqlResult = e.getMessage();
           logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
        } catch(SQLException e) {
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "SQLException occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} catch(Exception e) {
            String errorMessage = e.getLocalizedMessage(); 
            String [] errorResultMessage = errorMessage.split("\n");
            sqlResult = "Exception occured: ";
            for (int i = 0; i < errorResultMessage.length; i++) {
                sqlResult = sqlResult + errorResultMessage[i];
                sqlResult = sqlResult + IOUtil.LFCR;
            }
        	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} 
                  
        if (dbCon != null) {
        	try {
				dbCon.close();
			} catch (SQLException e) {
                String errorMessage = e.getLocalizedMessage(); 
                String [] errorResultMessage = errorMessage.split("\n");
                sqlResult = "SQLException occured: ";
                for (int i = 0; i < errorResultMessage.length; i++) {
                    sqlResult = sqlResult + errorResultMessage[i];
                    sqlResult = sqlResult + IOUtil.LFCR;
                }
            	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
			}
        }

        writeMessageAndPrompt(servant.getSocketChannel(), sqlResult);
    }
    /**
     * Searches t_topic with the same pattern rules as delete and replies with the formatted table
     * or the error message.
     */
    public void doSearchTopic(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException{
		Connection dbCon = null;
		String sqlResult = null;

		try {
			dbCon = this.dbcpService.getConnection();
			String whereQuery = makeWhereQueur(command);
			sqlResult = runSelectQuery(dbCon, whereQuery);
		} catch (MonitorConsolException e) {
			sqlResult = e.getMessage();
			logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} catch (SQLException e) {
			String errorMessage = e.getLocalizedMessage();
			String[] errorResultMessage = errorMessage.split("\n");
			sqlResult = "SQLException occured: ";
			for (int i = 0; i < errorResultMessage.length; i++) {
				sqlResult = sqlResult + errorResultMessage[i];
				sqlResult = sqlResult + IOUtil.LFCR;
			}
			logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} catch (Exception e) {
			String errorMessage = e.getLocalizedMessage();
			String[] errorResultMessage = errorMessage.split("\n");
			sqlResult = "Exception occured: ";
			for (int i = 0; i < errorResultMessage.length; i++) {
				sqlResult = sqlResult + errorResultMessage[i];
				sqlResult = sqlResult + IOUtil.LFCR;
			}
			logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
		} 
	    if (dbCon != null) {
	    	try {
				dbCon.close();
			} catch (SQLException e) {
	            String errorMessage = e.getLocalizedMessage(); 
	            String [] errorResultMessage = errorMessage.split("\n");
	            sqlResult = "SQLException occured: ";
	            for (int i = 0; i < errorResultMessage.length; i++) {
	                sqlResult = sqlResult + errorResultMessage[i];
	                sqlResult = sqlResult + IOUtil.LFCR;
	            }
            	logger.warn("monitor(" + this.ioUtil.getIpInfo(servant.getSocketChannel()) + ") : " + sqlResult);
			}
	    }
		writeMessageAndPrompt(servant.getSocketChannel(), sqlResult);
    }
       
    /**
     * Starts a session: sends the server banner built in MESSAGE, then the id prompt, which leaves
     * the servant at ID_REQUESTED.
     */
    public void doInitProcess(PushMonitorServant servant) throws MessageSendException {
        write(servant.getSocketChannel(), new StringBuffer(MESSAGE.SERVER_INFO).append(IOUtil.LFCR));
        doRequestId(servant);
    }

    /**
     * Writes the prompt without a newline or the console prompt, so the id is typed on the same
     * line; the status is set after the write, so a failed write leaves the previous status in
     * place.
     */
    private void doRequestId(PushMonitorServant servant) throws MessageSendException {
        SocketChannel socketChannel = servant.getSocketChannel();
        write(socketChannel, MESSAGE.ID_REQUEST_PROMPT);
        servant.setStatus("ID_REQUESTED");
    }
    private void doRequestPassword(PushMonitorServant servant) throws MessageSendException {
        SocketChannel socketChannel = servant.getSocketChannel();
        write(socketChannel, MESSAGE.PASSWORD_REQUEST_PROMPT);
        servant.setStatus("PASSWORD_REQUESTED");
    }
    /**
     * Any returned profile, even null, counts as success: the status becomes LOGINED and the
     * returned profile replaces the one that held the typed id and password. A null profile is
     * only logged as a warning. A wrong password arrives as AuthenticateException and gives false,
     * while AuthenticateSystemException propagates to analyze.
     */
    private boolean doLogin(PushMonitorServant servant) throws AuthenticateSystemException {
        String userId = servant.getUserProfile().getId();
        String password = servant.getUserProfile().getPassword();
        try {
            UserProfile userProfile = this.authenticator.authenticate(userId, password);

            if (userProfile == null) {
                logger.warn("monitor(" + servant.getIpInfo() + ") : userProfile by authenticator is null");
            }

            servant.setStatus("LOGINED");
            servant.setUserProfile(userProfile);
            return true;
        }
        catch (AuthenticateException e) {
            return false;
        }
    }

    /**
     * The prompt is written before shutting down, and a failed write is ignored, so the shutdown
     * still runs when the client has already gone.
     */
    private boolean doShutdown(PushMonitorServant servant) {
    	try {
            writePrompt(servant.getSocketChannel());
        } catch (MessageSendException e) {
        }
        this.pushMonitor.doShutdown();
        return true;
    }

    /**
     * Same order as doShutdown: prompt first, then the safe shutdown variant on pushMonitor.
     */
    private boolean doShutdownSafe(PushMonitorServant servant) {
    	try {
            writePrompt(servant.getSocketChannel());
        } catch (MessageSendException e) {
        }
        this.pushMonitor.doShutdownSafe();
        return true;
    }
    
    /**
     * Same order as doShutdown, but only the provider part is shut down through pushMonitor.
     */
    private boolean doShutdownProvider(PushMonitorServant servant) {
    	try {
            writePrompt(servant.getSocketChannel());
        } catch (MessageSendException e) {
        }
        this.pushMonitor.doShutdownProvider();
        return true;
    }
    
    /**
     * Same order as doShutdown, delegating to pushMonitor's Hazelcast shutdown.
     */
    private boolean doShutdownHazelcast(PushMonitorServant servant) {
    	try {
            writePrompt(servant.getSocketChannel());
        } catch (MessageSendException e) {
        }
        this.pushMonitor.doShutdownHazelcast();
        return true;
    }
    
    /**
     * Builds a servant keyed by the same session id analyze computes from the channel; the new
     * empty UserProfile receives the id and password typed during login.
     */
    public PushMonitorServant createServant(SocketChannel socketChannel) {
        String servantId = this.ioUtil.createSessionID(socketChannel);
        UserProfile userProfile = new UserProfile();
        PushMonitorServant servant = new PushMonitorServant(socketChannel, authenticator, logger, userProfile, keepAlive);
        servant.setId(servantId);
        return servant;
    }

    /**
     * Chooses the help text by whether a database pool name was configured, so the topic commands
     * are listed only in that case.
     */
    private void doHelp(PushMonitorServant servant) throws MessageSendException {
    	if (dbcpServiceName == null) {
    		writeMessageAndPrompt(servant.getSocketChannel(), MESSAGE.HELP_CONTEXT);
    	} else {
    		writeMessageAndPrompt(servant.getSocketChannel(), MESSAGE.HELP_CONTEXT_DB);
    	}
    }

    /**
     * Ejects the servant and cancels the selection key, so the channel gets no further reads; no
     * prompt or goodbye text is written.
     */
    private void doQuit(PushMonitorServant servant, SelectionKey selectionKey) throws MessageSendException {
        this.pushMonitor.ejectServant(servant);
        selectionKey.cancel();
    }

    /**
     * Writes the start notice with its own newline before registering the trace, so the notice
     * comes before any trace output.
     */
    private void doStartTrace(PushMonitorServant servant) throws MessageSendException {
        write(servant.getSocketChannel(), new StringBuffer(MESSAGE.TRACE_STARTED).append(IOUtil.LFCR));
        this.pushMonitor.startTrace(servant);
    }

    /**
     * Unregisters the trace first, then shows the prompt so that trace output doesn't follow it.
     */
    private void doStopTrace(PushMonitorServant servant) throws MessageSendException {
        this.pushMonitor.stopTrace(servant);
        writePrompt(servant.getSocketChannel());
    }

    /**
     * Uses parameters[0] as the message type, [1] as the message id and any further entries as
     * fields. For example, the parameters [T1, M1, a, b] publish type T1 with id M1 and the fields
     * a and b. Fewer than two parameters throw ArrayIndexOutOfBoundsException, which analyze
     * treats as a runtime exception and ejects the servant.
     */
    private void doPush(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException, UnsupportedEncodingException {
        String[] parameters = command.getParameters();

        Publishable publishableMessage = new PublishableMessage();

        String messageType = parameters[0];
        String messageId = parameters[1];

        publishableMessage.setMessageType(messageType);
        publishableMessage.setMessageId(messageId);
        ((PublishableMessage)publishableMessage).getData().setAction(Constants.Action.PUSH);

        for (int i = 2; i < parameters.length; i++) {
            // addField: getMessages() of a message with no fields yet fails on its null byte fields
            ((PublishableMessage)publishableMessage).getData().addField(parameters[i]);
        }

        ((PublishableMessage)publishableMessage).compile();

        // Handed to pushMonitor only after compile, and the client is told "message received"
        // right after the hand-off returns.
        this.pushMonitor.receiveMessage(publishableMessage);
        writeMessageAndPrompt(servant.getSocketChannel(), MESSAGE.MESSAGE_RECEIVED);
    }

    /**
     * Sends only the prompt, because a null message adds no text and no newline.
     */
    public void writePrompt(SocketChannel socketChannel) throws MessageSendException {
    	writeMessageAndPrompt(socketChannel, null);
    }

    /**
     * Adds a newline only after non-empty text. For example, "ok" is sent as "ok" + LFCR +
     * "X-PUSH> ", while null or "" is sent as "X-PUSH> " alone.
     */
    public void writeMessageAndPrompt(SocketChannel socketChannel, String message) throws MessageSendException {

        StringBuffer messageBuffer = null;
        if (message != null) {
            messageBuffer = new StringBuffer(message);
        } else {
            messageBuffer = new StringBuffer();
        }

        if (messageBuffer.length() > 0) {
            messageBuffer.append(IOUtil.LFCR);
        }

        write(socketChannel, messageBuffer.append(PROMPT));
    }

    /**
     * Converts the buffer to a String and goes through the single String overload, so every write
     * ends up in ioUtil.write.
     */
    public void write(SocketChannel socketChannel, StringBuffer messageBuffer) throws MessageSendException {
        write(socketChannel, messageBuffer.toString());
    }

    /**
     * All console output funnels through here, and IOUtil decides how the text becomes bytes on
     * the channel.
     */
    public void write(SocketChannel socketChannel, String message) throws MessageSendException {
        this.ioUtil.write(socketChannel, message);
    }

    /**
     * Holds the console texts; class initialization builds the server banner by reading
     * xpush.properties from the classpath twice, once for the version and once for the company.
     */
    private static class MESSAGE {
        /**
         * Built once, at class initialization, so later changes to the properties file aren't
         * reflected in the banner.
         */
        private static String server = "X-PUSH Server " + getVersionInfo() + " provided by " +  getCompanyInfo();

        public static final String LOGIN_FAIL = new String("login failed");
        public static final String LOGIN_SUCCESS = new String("login success");
        public static final String INVALID_COMMAND = new String("invalid command. type help for help");
        public static final String SERVER_INFO = new String(server);
        public static final String ID_REQUEST_PROMPT = new String("login id : ");
        public static final String PASSWORD_REQUEST_PROMPT = new String("password : ");
        public static final String SYSTEM_ERROR = new String("system error");
        public static final String PLEASE_LOGIN_FIRST = new String("please login first");
        public static final String TRACE_STARTED = new String("trace started. type 'stop trace' or '.' for stop trace");
        public static final String INCORRECT_CHARSET = new String("Incorrect charset");
        public static final String CHARSET_IS_SET = new String("charset is set as ");
        public static final String MESSAGE_RECEIVED = new String("message received");
        /**
         * Help text used when no database pool name is set; it leaves out the topic commands.
         */
        public static final String HELP_CONTEXT = new String(
        		"available commands" + IOUtil.LFCR +
        		"    help : display this" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    show status : show server status." + IOUtil.LFCR +
        		"           usage)   show status [detailLevel]" + IOUtil.LFCR +
        		"           example) show status" + IOUtil.LFCR +
        		"           example) show status 1" + IOUtil.LFCR +
        		"           ! NOTICE : using detail level could effect the server performance" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    reset status : reset server status" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    show trace : show running trace" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    stop trace : stop showing trace" + IOUtil.LFCR +
        		"    . : same as stop trace" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    shutdown : shutdown server" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    user userid : show user information." + IOUtil.LFCR +
        		"           example) user user00" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    quit : quit");
        /**
         * Help text used when a database pool name is set; it adds the add, del and search topic
         * commands with their colon-separated argument format.
         */
        public static final String HELP_CONTEXT_DB = new String(
        		"available commands" + IOUtil.LFCR +
        		"    help : display this" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    show status : show server status." + IOUtil.LFCR +
        		"           usage)   show status [detailLevel]" + IOUtil.LFCR +
        		"           example) show status" + IOUtil.LFCR +
        		"           example) show status 1" + IOUtil.LFCR +
        		"           ! NOTICE : using detail level could effect the server performance" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    reset status : reset server status" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    add topics : insert TOPIC Table" + IOUtil.LFCR +
        		"           usage)   add topics [fileName]" + IOUtil.LFCR +
        		"           example) add topics data.cvs" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    add topic : insert TOPIC Table" + IOUtil.LFCR +
        		"           usage)   add topic [userID:topicType:topicID]" + IOUtil.LFCR +
        		"           example) add topic USERID:TYPE:ID" + IOUtil.LFCR +
        		"           example) add topic 123456789:TYPE:ID" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    del topic : delete TOPIC Table" + IOUtil.LFCR +
        		"           usage)   del topic [userID:topicType:topicID]" + IOUtil.LFCR +
        		"           example) del topic USERID:TYPE:ID" + IOUtil.LFCR +
        		"           example) del topic 123456789:*:*" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    search topic : select TOPIC Table" + IOUtil.LFCR +
        		"           usage)   search topic [userID:topicType:topicID]" + IOUtil.LFCR +
        		"           example) search topic USERID:TYPE:ID" + IOUtil.LFCR +
        		"           example) search topic 123456789:*:*" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    show trace : show running trace" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    stop trace : stop showing trace" + IOUtil.LFCR +
        		"    . : same as stop trace" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    shutdown : shutdown server" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    user userid : show user information." + IOUtil.LFCR +
        		"           example) user user00" + IOUtil.LFCR +
        		"" + IOUtil.LFCR +
        		"    quit : quit");
        
        private static final String PROPERTY_FILE_NAME = "xpush.properties";
        /**
         * Used for the banner when the properties file or its company key is absent.
         */
        public static final String DEFAULT_COMPANY_INFO = "Example Vendor Co., Ltd.(http://www.vendor.example)";
        
        /**
         * Returns the "version" property, or "DEV" when the file or the key is missing; read
         * errors are ignored and lead to the same fallback.
         */
        private static String getVersionInfo() {
        	Properties properties = new Properties();
        	try {
        		// Instantiates MESSAGE only to reach its class loader for the classpath lookup;
        		// the stream is closed in finally even when loading fails.
        		InputStream is = new MESSAGE().getClass().getClassLoader().getResourceAsStream(PROPERTY_FILE_NAME);
        		if (is != null) {
        			try {
        				properties.load(is);
        			} finally {
        				is.close();
        			}
        		}
        	} catch (IOException e) {
        	}

            String version = properties.getProperty("version");
            if (version == null) {
                version = "DEV";
            }
            
            return version;
        }
        
        /**
         * Same lookup as getVersionInfo, but returns the "company" property and falls back to
         * DEFAULT_COMPANY_INFO.
         */
        private static String getCompanyInfo() {
        	Properties properties = new Properties();
        	try {
        		InputStream is = new MESSAGE().getClass().getClassLoader().getResourceAsStream(PROPERTY_FILE_NAME);
        		if (is != null) {
        			try {
        				properties.load(is);
        			} finally {
        				is.close();
        			}
        		}
        	} catch (IOException e) {
        	}

            String companyInfo = properties.getProperty("company");
            if (companyInfo == null) {
            	companyInfo = DEFAULT_COMPANY_INFO;
            }
            
            return companyInfo;
        }
    }
    /**
     * Rejects a null channel with MessageSendException before delegating, so IOUtil.sendMessage is
     * only called with a channel.
     */
    @Override
    public void sendMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
        if (socketChannel == null) {
            logger.debug("monitor(" + this.ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }

        this.ioUtil.sendMessage(socketChannel, message);
    }
    @Override
    public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
    }
    @Override
    public void sendReliabiltyMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
    }
	@Override
	public void sendReliabiltyMessage(Channel channel, Object message) throws MessageSendException {
		
	}
	@Override
	public void sendMessage(Object socketChannel, Object object) throws MessageSendException {
		
	}
	@Override
	public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException {
		
	}
	@Override
	public void sendReliabiltyMessage(boolean isRuntime, Channel socketChannel, Object message)
			throws MessageSendException {
		
	}
}
