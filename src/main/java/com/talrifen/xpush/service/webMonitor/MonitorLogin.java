/*
 * Checks a monitor client's login and opens an HTTP session for it. The service method reads the
 * login fields from the request's platform data, looks up the xpush id in conf/user.properties
 * under the xpush.home system property, and compares the stored password. On a match it replaces
 * any old session with a new one that holds the JMX and xpush values, times out after sessionTime,
 * and answers ErrorCode 0. On a mismatch or a read failure it answers ErrorCode -1 and creates no
 * session. MonitorLogout and MonitorMonitoring treat the session attribute XPUSHID as proof of
 * this login.
 */
package com.talrifen.xpush.service.webMonitor;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformRequest;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MonitorLogin extends HttpServlet {
	
	/**
	 * Session idle timeout passed to setMaxInactiveInterval, so it is in seconds; it is set once
	 * in init and shared by all requests.
	 */
	int sessionTime = 0;
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext servletContext = config.getServletContext();	
		// The servlet context attribute sessionTime must hold an Integer before this servlet
		// starts, because unboxing a missing attribute throws NullPointerException and init fails.
		sessionTime = (int) servletContext.getAttribute("sessionTime");
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) {	
		HttpPlatformRequest platformRequest = new HttpPlatformRequest( request ,"PlatformXml");
		try {
			// A receive failure is only printed, and processing goes on with whatever data getData
			// returns.
			platformRequest.receiveData();
		} catch (PlatformException e3) {
			e3.printStackTrace();
		}

		PlatformData pData = platformRequest.getData();
		String JMXPORT = null, JMXID = null, JMXPASSWD = null, XPUSHID = null, XPUSHPASSWD = null;

		DataSet ds1 = pData.getDataSet("IN_XPUSH_LOGIN_SERVER_DS");
		int i = 0;
		// With no IN_XPUSH_LOGIN_SERVER_DS every field stays null and the login fails below; with
		// several rows, the last row's values win.
		for(i = 0; ds1 != null && i < ds1.getRowCount(); i++){
			JMXPORT  = ds1.getString(i, "JMXPORT");
			JMXID  = ds1.getString(i, "JMXID");
			JMXPASSWD  = ds1.getString(i, "JMXPASSWD");
			XPUSHID  = ds1.getString(i, "XPUSHID");
			XPUSHPASSWD  = ds1.getString(i, "XPUSHPASSWD");
		}

		// For example, xpush.home set to /opt/xpush on Unix gives /opt/xpush/conf/user.properties,
		// read below as lines of the form id=password.
		String userPropertiesFile = System.getProperty("xpush.home")
				+ System.getProperty("file.separator") + "conf"
				+ System.getProperty("file.separator") + "user.properties";
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(userPropertiesFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String s = null;
		try {
			String id = null, pw = null;
			// Throwing here sends a missing file to the IOException handler, which gives the same
			// failure reply as a wrong password.
			if (in == null) {
				throw new FileNotFoundException(userPropertiesFile);
			}
			try {
				while ((s = in.readLine()) != null) {
					// Each line is split at its last '=', so an id may itself contain '=': the
					// line a=b=c gives id a=b and password c. Lines without '=' are skipped, and
					// the loop stops at the first id equal to XPUSHID.
					if (s.lastIndexOf('=') < 0) {
						continue;
					}
					id = s.substring(0, s.lastIndexOf('='));
					pw = s.substring(s.lastIndexOf('=') + 1);
					if (id.equals(XPUSHID)) {
						break;
					}
				}
			} finally {
				try {
					// This runs whether the loop breaks, ends or throws, so the file is closed on
					// every path.
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// If no line matched, id holds the last parsed id, which differs from XPUSHID, so the
			// check fails; both the id and the password must match.
			if (XPUSHID == null || XPUSHPASSWD == null || !(XPUSHID.equals(id) & XPUSHPASSWD.equals(pw))) {
				PlatformData platformData = new PlatformData();
				VariableList varList = platformData.getVariableList();

				varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
				varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, "xpush id password false"));

				HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
				platformResponse.setData(platformData);

				try {
					platformResponse.sendData();
				} catch (PlatformException e) {
					e.printStackTrace();
				}
			
				return;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			PlatformData platformData = new PlatformData();
			VariableList varList = platformData.getVariableList();

			varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
			varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, "xpush id password false"));

			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);

			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}

			return;
		}

		// Dropping the existing session first means each login starts from a new session that
		// carries none of the previous attributes.
		HttpSession oldSession = request.getSession(false);
		if (oldSession != null) {
			oldSession.invalidate();
		}
		HttpSession session = request.getSession();
		session.setAttribute("JMXPORT", JMXPORT);
		session.setAttribute("JMXID", JMXID);
		session.setAttribute("JMXPASSWD", JMXPASSWD);
		session.setAttribute("XPUSHID", XPUSHID);
		session.setAttribute("XPUSHPASSWD", XPUSHPASSWD);
		session.setMaxInactiveInterval(sessionTime);
		
		
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		String messages = null;

		messages = "login success";
		varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
		varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, messages));
		

		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);

		try {
			platformResponse.sendData();
		} catch (PlatformException e2) {
			e2.printStackTrace();
		}	

	}
	/**
	 * Names of the response variables and the error code values used by every reply this servlet
	 * sends.
	 */
	static class PLATFORM_DATA_VARIABLE{
		public static final String ERROR_CODE    = "ErrorCode";
		public static final String ERROR_MSG     = "ErrorMsg";
		
		public static class ERROR_CODE_VALUE{
			public static final String MINUS_ONE = "-1";
			public static final String ZERO      = "0";
		}
	}
}
