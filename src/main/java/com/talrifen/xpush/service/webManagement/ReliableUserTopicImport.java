/*
 * Imports topic subscriptions from an uploaded CSV file into the database in one transaction.
 * service takes the uploaded File from the upfile0 request attribute, moves it into its own
 * directory under the client-given name from resolveUploadTarget, and turns each line through
 * makeInsertValueQueur into five parameters that runInsertQuery binds to a prepared insert. The
 * inserts are committed only if the whole file was read and inserted; any exception, or a missing
 * or directory upload, rolls back. The outcome is reported as ErrorCode and ErrorMsg variables, 0
 * for success and -1 otherwise.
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableUserTopicImport extends HttpServlet {
	
	DBCPService dbcpService = null;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	
	public ReliableUserTopicImport(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response) { 
		
		String remoteAddrPort = request.getRemoteAddr() + ":" + request.getRemotePort();
		
		boolean resultCheck = false;
		
		Connection dbCon = null;
		
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		
		try {
			
			dbCon = dbcpService.getConnection();
			// Auto-commit is turned off so every line of the file belongs to one transaction,
			// settled by the commit or rollback after the try block.
			if(dbCon.getAutoCommit()) {
				dbCon.setAutoCommit(false);
			}
			
			
			// String for message
            StringBuffer buff = new StringBuffer();
            
            // Check that we have a file upload request
            File uploadedFile = (File) request.getAttribute("upfile0");
           
            
            // A missing attribute, a vanished file or a directory leaves resultCheck false, so the
            // reply is Import fail and the transaction is rolled back.
            if (uploadedFile != null && uploadedFile.exists() ) {
                
            	// Write the uploaded file to the system file system
                
                if(uploadedFile.isDirectory()) {
                	 buff.append("File is a directory");
                } else {
                	// If the upfile0 parameter is absent, new File(null) throws
                	// NullPointerException, caught by the generic Exception branch; if the rename
                	// fails, the upload is read where it already is.
                	File outputFile = resolveUploadTarget(uploadedFile, request.getParameter("upfile0"));
                    if (!uploadedFile.renameTo(outputFile)) {
                    	outputFile = uploadedFile;
                    }
                    
                    buff.append("File successfully uploaded.");
                    
                    FileReader reader =  null;
                    
                    reader = new FileReader(outputFile);
                    
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    
                    String line = null;
                    
                    // one insert per CSV line
                    try {
                    while((line = bufferedReader.readLine()) != null) {
                    	String[] values = makeInsertValueQueur(line, ",");
                    	// Lines with fewer than four fields are skipped without failing the
                    	// import.
                    	if (values == null) continue;
                    	
                    	logger.debug("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : insert values : " + Arrays.toString(values));
                    	
                    	// An SQLException here stops the loop and, through the rollback below,
                    	// discards every row inserted so far.
                    	runInsertQuery(dbCon, values);
                    	
                    }
                    
                    } finally {
                    	bufferedReader.close();
                    }
                    // Set only after the whole file was read, so any exception above leaves it
                    // false and triggers the rollback.
                    resultCheck = true;
                }
            } else {
            	buff.append("File does not exist");
            }
            
            if(resultCheck) {
            	 
            	varList.add(Variable.createVariable("ErrorCode", "0"));
            	varList.add(Variable.createVariable("ErrorMsg", "Import Success"));
            	
            } else {
            	
            	varList.add(Variable.createVariable("ErrorCode", "-1"));
            	varList.add(Variable.createVariable("ErrorMsg", "Import fail"));
            }
            
            
			} catch (FileNotFoundException e) {
			logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
			
			varList.add(Variable.createVariable("ErrorCode", "-1"));
        	varList.add(Variable.createVariable("ErrorMsg", "FileNotFoundException"));
			
		} catch (IOException e) {
			logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
			
			varList.add(Variable.createVariable("ErrorCode", "-1"));
        	varList.add(Variable.createVariable("ErrorMsg", "IOException"));
			
		} catch (SQLException e) {
			logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
			
			varList.add(Variable.createVariable("ErrorCode", "-1"));
        	varList.add(Variable.createVariable("ErrorMsg", "SQLException"));
			
		} catch (Exception e) {
			logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
			
			varList.add(Variable.createVariable("ErrorCode", "-1"));
        	varList.add(Variable.createVariable("ErrorMsg", "Exception"));
			
		} 
		// Commits only on full success; a commit or rollback failure is logged and reported as an
		// SQLException error, and the connection is closed either way.
		if(dbCon != null) {
			try {
				if(resultCheck) {
					dbCon.commit();
				} else {
					dbCon.rollback();
				}
			} catch (SQLException e) {
				logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
				
				varList.add(Variable.createVariable("ErrorCode", "-1"));
	        	varList.add(Variable.createVariable("ErrorMsg", "SQLException"));
			} finally {
				try {
					dbCon.close();
				} catch (SQLException e) {
					logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
				}
			}
		}
		
		platformResponse.setData(platformData);
		
		logger.debug("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
		
		try {
			platformResponse.sendData();
		} catch (PlatformException e) {
			logger.error("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : exception occured." + e);
		}
		
		logger.info("[WebManager ReliableUserTopicImport " + remoteAddrPort + "] : T_TOPIC File Import");
	}
	
	/**
	 * Keeps only the last name element of the client-supplied name, so "dir/list.csv" becomes
	 * "list.csv", and places it in the upload's own directory; an empty, "." or ".." name is
	 * rejected with an IOException, answered by the IOException branch.
	 */
	private File resolveUploadTarget(File uploadedFile, String fileName) throws IOException {
		String name = new File(fileName).getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return new File(uploadedFile.getAbsoluteFile().getParentFile(), name);
	}
	
	/**
	 * Splits on a regular expression, not a literal string, and split drops trailing empty fields,
	 * so "u,t,i," has three fields and returns null. Fields 0 to 2 keep their place, the current
	 * time goes fourth and field 3 goes fifth; fields after the fourth are ignored. Example:
	 * "u1,A,t1,x" gives {u1, A, t1, <now>, x}.
	 */
	String[] makeInsertValueQueur(String line, String regex) {
		String parameter = line;
	    String[] UserID_TokenType_TokenId = parameter.split(regex);
	    if (UserID_TokenType_TokenId.length < 4) return null;
	    
		return new String[] {UserID_TokenType_TokenId[0], UserID_TokenType_TokenId[1], UserID_TokenType_TokenId[2], getToDayDate() , UserID_TokenType_TokenId[3]};
	}
	
	/**
	 * Prepares a new statement per call and binds the values in order to parameters 1 to
	 * values.length, so the insert SQL must have as many placeholders as makeInsertValueQueur
	 * returns, five; the statement is closed even when the insert fails.
	 */
	public void runInsertQuery(Connection dbCon, String[] values) throws SQLException {
		String sql = WebManagementCommon.T_TOPIC_INSERT_PARAM_SQL;
		
		ResultSet result = null;
		PreparedStatement stmt = null;
		
		try {
			
			stmt = dbCon.prepareStatement(sql);
			for (int k = 0; k < values.length; k++) stmt.setString(k + 1, values[k]);
			stmt.executeUpdate ();
			
		} catch(SQLException e) {
			throw e;
		} finally {
			try {
				if (result != null) result.close();
				if (stmt != null) stmt.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		
	}
	
	/**
	 * Formats the current time as 14 digits, year down to seconds, in the JVM's default time zone;
	 * a new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, across
	 * requests.
	 */
	String getToDayDate() {
		long date = System.currentTimeMillis();
		Date datetime = new Date(date);
		
		SimpleDateFormat siFormat = new SimpleDateFormat();
		siFormat.applyPattern("yyyyMMddHHmmss");
		
		String strDatetime = siFormat.format(datetime);
		
		return strDatetime;
	}

}
