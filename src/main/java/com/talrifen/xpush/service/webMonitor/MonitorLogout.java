/*
 * Ends a monitor session created by MonitorLogin. A session without the XPUSHID attribute gets
 * ErrorCode 9 with "session invalidated."; otherwise the session is invalidated and the client
 * gets ErrorCode 0 with "logout success".
 */
package com.talrifen.xpush.service.webMonitor;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorLogout extends HttpServlet {
	
	
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) {	
		// getSession() without an argument creates a new, empty session when none exists, so a
		// request that never logged in reaches the XPUSHID check with a null value.
		String JMXPORT = (String) request.getSession().getAttribute("JMXPORT");
		String JMXID = (String) request.getSession().getAttribute("JMXID");
		String JMXPASSWD = (String) request.getSession().getAttribute("JMXPASSWD");
		String XPUSHID = (String) request.getSession().getAttribute("XPUSHID");
		String XPUSHPASSWD = (String) request.getSession().getAttribute("XPUSHPASSWD");
		// XPUSHID is the attribute whose presence marks a logged-in session; the other values are
		// not checked.
		if(XPUSHID == null){
			PlatformData platformData = new PlatformData();
			VariableList varList = platformData.getVariableList();
			
			varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, "9"));
			varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, "session invalidated."));
			
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);
			
			try {
				platformResponse.sendData();
			} catch (PlatformException e2) {
				e2.printStackTrace();
			}
			return;
		}
		
		// Invalidating drops every attribute, so a later request gets a fresh session without
		// XPUSHID and falls into the code 9 branch.
		request.getSession().invalidate();
		
		
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		String messages = null;
		
		messages = "logout success";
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
	 * Same constants as in MonitorLogin; code 9 has no constant here and is written literally
	 * above.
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
