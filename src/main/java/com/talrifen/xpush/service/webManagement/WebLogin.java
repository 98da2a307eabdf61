/*
 * Checks a web-management login. It reads the id and pw variables from the incoming platform
 * request, loads conf/user.properties under the xpush.home system property, and accepts the login
 * only when the stored value for that id equals pw. The outcome, including any read or parse
 * failure, becomes ErrorCode and ErrorMsg variables in one PlatformData. That reply is sent in a
 * separate second step, so the client gets an answer after success, rejection or a caught
 * exception alike.
 */
package com.talrifen.xpush.service.webManagement;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformRequest;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebLogin extends HttpServlet
{
	DBCPService dbcpService = null;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Names of the reply variables and their values. SUCCESS_CODE marks an accepted login, while
	 * FAIL_CODE covers both a rejected login and every caught exception.
	 */
	public final static String ERROR_CODE = "ErrorCode";
	public final static String ERROR_MSG = "ErrorMsg";

	public final static String SUCCESS_CODE = "0";
	public final static String FAIL_CODE = "-1";
	
	public WebLogin(DBCPService dbcpService)
	{
		this.dbcpService = dbcpService;
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
	{
		String remoteAddrPort = request.getRemoteAddr() + ":" + request.getRemotePort();
		
		boolean AUTH_Check = false; 
		HttpPlatformResponse platformResponse = null;		
		// Reply container, filled either by the try block or by one of its catch blocks and then
		// sent below; varList2 is its variable list.
		PlatformData platformData = new PlatformData();
		VariableList varList2 = platformData.getVariableList();
		HttpPlatformRequest req = new HttpPlatformRequest(request);
		
		try
		{
			req.receiveData();
			// request data
			PlatformData reqPlatformData = req.getData();
			// request data holds the password, so its content is not logged
			logger.debug("[WebManager Login "+remoteAddrPort+"] : reqPlatformData received");
			VariableList varList = reqPlatformData.getVariableList();
			String readID = varList.getString("id");
			String readPW = varList.getString("pw");
			
			// reading user property
			String userPropertiesFile = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator")
			+ "user.properties";
			BufferedReader in = null;
			
			in = new BufferedReader( new FileReader(userPropertiesFile));
			
			// user property로 부터 id, password(pw) 읽음: every id=password line is a user
			Properties users = new Properties();
			try
			{
				users.load(in);
			}
			finally
			{
				// The finally closes the reader even when load fails; that IOException still
				// reaches the catch below and becomes a FAIL_CODE reply.
				in.close();
			}
			
			// 입력한 ID와 PW 입력한것과 매칭
			if(readID != null && readPW != null && readPW.equals(users.getProperty(readID)))
			{
				// Reached only when both values are present and the id has an entry. For an
				// unknown id getProperty gives null and equals(null) is false, so e.g. id=admin
				// with no admin line fails.
				AUTH_Check = true;
			}
			if(AUTH_Check)
			{
				logger.info("[WebManager Login "+remoteAddrPort+"] : login success");
				varList2.add(Variable.createVariable( ERROR_CODE,	SUCCESS_CODE) );				
				varList2.add(Variable.createVariable( ERROR_MSG,	"id password success") );		
			}
			else
			{
				logger.info("[WebManager Login "+remoteAddrPort+"] : login fail");
				varList2.add(Variable.createVariable( ERROR_CODE,	FAIL_CODE) );				
				varList2.add(Variable.createVariable( ERROR_MSG,	"id password false") );		
			}
		}
		catch (PlatformException e)
		{
			logger.error("[WebManager Login "+remoteAddrPort+"] : exception occured." + e);
			varList2.add(Variable.createVariable( ERROR_CODE,	FAIL_CODE) );
			varList2.add(Variable.createVariable( ERROR_MSG,	"PlatformException") );
		}
		catch (FileNotFoundException e)
		{
			// A missing users file lands here, not in the IOException block, because this subclass
			// is caught first. If xpush.home is unset, the path begins with the text null and also
			// ends here.
			logger.error("[WebManager Login "+remoteAddrPort+"] : exception occured." + e);
			varList2.add(Variable.createVariable( ERROR_CODE,	FAIL_CODE) );
			varList2.add(Variable.createVariable( ERROR_MSG,	"FileNotFoundException") );
		}
		catch (IOException e)
		{
			logger.error("[WebManager Login "+remoteAddrPort+"] : exception occured." + e);
			varList2.add(Variable.createVariable( ERROR_CODE,	FAIL_CODE) );
			varList2.add(Variable.createVariable( ERROR_MSG,	"IOException") );
		}
		
		// Runs after every caught outcome above, so a reply carrying ErrorCode is sent even after
		// an exception; a failure while sending is only logged.
		try
		{
			platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);
			logger.debug("[WebManager Login "+remoteAddrPort+"] : platformResponse : " + platformData.saveXml());
			platformResponse.sendData();
		}
		catch (PlatformException e)
		{			
			logger.error("[WebManager Login "+remoteAddrPort+"] : exception occured." + e);
		}
	}	
}
