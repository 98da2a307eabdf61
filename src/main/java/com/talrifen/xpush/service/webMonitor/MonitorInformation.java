/*
 * Answers a monitoring request with three name/description tables: the server (version, the timer
 * dates of the xpush:type=xpushPublishService MBean, its IP), the operating system, and the JVM
 * with heap figures. A request whose session has no XPUSHID gets only ErrorCode 9 and returns
 * early. Values come from the platform MBeanServer, the version file and Runtime at the moment of
 * the request. Lookup failures of the caught kinds are printed and leave the value null or zero,
 * so the reply still goes out with ErrorCode 0 and blank or zero rows rather than an error.
 */
package com.talrifen.xpush.service.webMonitor;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorInformation extends HttpServlet {
	
	/**
	 * Names and values for the reply's status variables; ZERO marks a normal reply, while the
	 * session-failure path uses the literal 9.
	 */
	static class PLATFORM_DATA_VARIABLE {
		public static class ERROR_CODE_VALUE {
			public static final String MINUS_ONE = "-1";
			public static final String ZERO = "0";
		}
		public static final String ERROR_CODE = "ErrorCode";
		public static final String ERROR_MSG = "ErrorMsg";
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
	{	
		////////////////////////////////////////////////////////////////
		// < SESSION > session check
		final String JMXPORT = (String)request.getSession().getAttribute("JMXPORT");
		final String JMXID = (String)request.getSession().getAttribute("JMXID");
		final String JMXPASSWD = (String)request.getSession().getAttribute("JMXPASSWD");
		
		final String XPUSHID = (String)request.getSession().getAttribute("XPUSHID");
		final String XPUSHPASSWD = (String)request.getSession().getAttribute("XPUSHPASSWD");
		
		if(XPUSHID == null)
		{
			// Early reply: ErrorCode 9 with a fixed message and no datasets; the method returns
			// without touching any MBean.
			PlatformData platformData = new PlatformData();
			VariableList varList = platformData.getVariableList();
			varList.add(Variable.createVariable( PLATFORM_DATA_VARIABLE.ERROR_CODE,  "9" ) );
			varList.add(Variable.createVariable( PLATFORM_DATA_VARIABLE.ERROR_MSG,   "session invalidated." ) );	
			
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);
			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			return;
		}
		// < SESSION > session check
		////////////////////////////////////////////////////////////////

		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		// The status is set to success before any data is gathered and is never changed
		// afterwards, so the collection failures below still go out as ErrorCode 0 with a null
		// ErrorMsg.
		varList.add(Variable.createVariable( PLATFORM_DATA_VARIABLE.ERROR_CODE,  PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO ) );
		String message = null;
		varList.add(Variable.createVariable( PLATFORM_DATA_VARIABLE.ERROR_MSG,   message ) );
		
		// The response is bound to platformData here, but sendData runs only at the end, after the
		// three datasets are added.
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);		
		platformData.getDataSetList();
		
		// One platform MBean server serves all three sections; name and mBeanInfo are reset before
		// each section.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		ObjectName name = null;
		MBeanInfo mBeanInfo = null;
		try {
			name = new ObjectName("xpush:type=xpushPublishService");
		} catch (MalformedObjectNameException e2) {
			e2.printStackTrace();
		} catch (NullPointerException e2) {
			e2.printStackTrace();
		}
		try {
			mBeanInfo = mbs.getMBeanInfo(name);
		} catch (IntrospectionException e2) {
			e2.printStackTrace();
		} catch (InstanceNotFoundException e2) {
			e2.printStackTrace();
		} catch (ReflectionException e2) {
			e2.printStackTrace();
		}
		
		StringBuffer xpushVersion = new StringBuffer();
		Date TimeStart = null;
		Date TimeCurrent = null;
		Date TimeReset = null;
		InetAddress ownIp = null;
		// One try covers both the version file and the MBean reads. A missing version.properties,
		// whose FileNotFoundException is an IOException, therefore also skips TimeStart,
		// TimeCurrent, TimeReset and the IP, which then go out as null.
		try {
			/*[버전 정보]*/
			String versionFile = System.getProperty("xpush.home")
					+ System.getProperty("file.separator") + "version.properties";

			String s;
			BufferedReader in = new BufferedReader(new FileReader(versionFile));
			
			// Each line is taken as key=value and only the text after its last '=' is kept, joined
			// with dots. Lines major=3, minor=1, patch=7 give 3.1.7. A line with no '=' is kept
			// whole because lastIndexOf returns -1. A blank line after the first adds an empty
			// part, giving two dots in a row.
			while ((s= in.readLine()) != null)
			{ 
				//key=value
				if (xpushVersion.length() > 0)
					xpushVersion.append(".");
				xpushVersion.append(s.substring(s.lastIndexOf('=')+1));
			}
			in.close();
			
			TimeStart = (Date) mbs.getAttribute(name, "TimeStart");
			TimeCurrent = (Date) mbs.getAttribute(name, "TimeCurrent");
			TimeReset = (Date) mbs.getAttribute(name, "TimeReset");
			// getLocalHost can throw UnknownHostException, an IOException, which is caught below
			// like the file errors.
			ownIp = InetAddress.getLocalHost();
		} catch (AttributeNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstanceNotFoundException e1) {
			e1.printStackTrace();
		} catch (MBeanException e1) {
			e1.printStackTrace();
		} catch (ReflectionException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// i holds the index returned by newRow and is reused for every row of all three datasets.
		int i = 0;
		
		// Five rows in fixed order; a Date that could not be read is sent as a null description
		// rather than as the text null.
		DataSet dataSet = new DataSet(); 
		dataSet.setName("OUT_XPUSH_INFORMATION_SERVER_DS");
		dataSet.addColumn("name", PlatformDataType.STRING );
		dataSet.addColumn("description", PlatformDataType.STRING);	
		i = dataSet.newRow();
		dataSet.set(i, "name", "Version");
		dataSet.set(i, "description", xpushVersion);
		i = dataSet.newRow();
		dataSet.set(i, "name", "Timer start");
		dataSet.set(i, "description", TimeStart == null ? null : TimeStart.toString());
		i = dataSet.newRow();
		dataSet.set(i, "name", "Time Reset");
		dataSet.set(i, "description", TimeReset == null ? null : TimeReset.toString());
		i = dataSet.newRow();
		dataSet.set(i, "name", "Time Current");
		dataSet.set(i, "description", TimeCurrent == null ? null : TimeCurrent.toString());
		i = dataSet.newRow();
		dataSet.set(i, "name", "IP");
		dataSet.set(i, "description", ownIp == null ? null : ownIp.getHostAddress());
		
		
		//
		// OPERATING SYSTEM
		name = null;
		mBeanInfo = null;
		try {
			name = new ObjectName("java.lang:type=OperatingSystem");
		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
		try {
			mBeanInfo = mbs.getMBeanInfo(name);
		} catch (IntrospectionException e2) {
			e2.printStackTrace();
		} catch (InstanceNotFoundException e2) {
			e2.printStackTrace();
		} catch (ReflectionException e2) {
			e2.printStackTrace();
		}
		
		String Arch = null;
		// Defaults that reach the reply when reads fail: 0 processors and 0 for each memory size,
		// which is shown as 0 byte.
		int AvailableProcessors = 0;
		String Name = null;
		String Version = null;
		long TotalPhysicalMemorySize = 0;
		long TotalSwapSpaceSize = 0;
		long FreePhsicalMemorySize = 0;
		long FreeSwapSpaceSize = 0;
		
		// The reads run in this order inside one try. When one getAttribute fails, it and every
		// attribute after it keep their defaults, e.g. a failure on Name leaves Name, Version and
		// all four memory sizes at null or 0.
		try {
			Arch = (String) mbs.getAttribute(name, "Arch");
			AvailableProcessors = (Integer) mbs.getAttribute(name, "AvailableProcessors");
			Name = (String) mbs.getAttribute(name, "Name");
			Version = (String) mbs.getAttribute(name, "Version");
			TotalPhysicalMemorySize = (Long) mbs.getAttribute(name, "TotalPhysicalMemorySize");
			TotalSwapSpaceSize = (Long) mbs.getAttribute(name, "TotalSwapSpaceSize");
			FreePhsicalMemorySize = (Long) mbs.getAttribute(name, "FreePhysicalMemorySize");
			FreeSwapSpaceSize = (Long) mbs.getAttribute(name, "FreeSwapSpaceSize");
		} catch (AttributeNotFoundException e2) {
			e2.printStackTrace();
		} catch (InstanceNotFoundException e2) {
			e2.printStackTrace();
		} catch (MBeanException e2) {
			e2.printStackTrace();
		} catch (ReflectionException e2) {
			e2.printStackTrace();
		}

		DataSet dataSet2 = new DataSet(); 
		dataSet2.setName("OUT_XPUSH_INFORMATION_OPERATING_DS");
		dataSet2.addColumn("name", PlatformDataType.STRING );
		dataSet2.addColumn("description", PlatformDataType.STRING);	
		i = dataSet2.newRow();
		dataSet2.set(i, "name", "Architecture");
		dataSet2.set(i, "description", Arch);
		i = dataSet2.newRow();
		dataSet2.set(i, "name", "Number of Processors");
		dataSet2.set(i, "description", AvailableProcessors);
		i = dataSet2.newRow();
		dataSet2.set(i, "name", "Name");
		dataSet2.set(i, "description", Name);
		i = dataSet2.newRow();
		dataSet2.set(i, "name", "Version");
		dataSet2.set(i, "description", Version);
				
		// The pattern groups digits in threes and appends the literal byte: 17179869184 becomes
		// 17,179,869,184 byte and an unread 0 becomes 0 byte.
		NumberFormat decimalFormatOs = new DecimalFormat("#,###,###,### byte");
		String TotalPhysicalMemorySizeString = decimalFormatOs.format(TotalPhysicalMemorySize);
		String TotalSwapSpaceSizeString = decimalFormatOs.format(TotalSwapSpaceSize);
		String FreePhsicalMemorySizeString = decimalFormatOs.format(FreePhsicalMemorySize);
		String FreeSwapSpaceSizeString = decimalFormatOs.format(FreeSwapSpaceSize);
		i = dataSet2.newRow();		dataSet2.set(i, "name", "TotalPhysicalMemorySize");		dataSet2.set(i, "description", TotalPhysicalMemorySizeString);
		i = dataSet2.newRow();		dataSet2.set(i, "name", "TotalSwapSpaceSize");		dataSet2.set(i, "description", TotalSwapSpaceSizeString);
		i = dataSet2.newRow();		dataSet2.set(i, "name", "FreePhsicalMemorySize");		dataSet2.set(i, "description", FreePhsicalMemorySizeString);
		i = dataSet2.newRow();		dataSet2.set(i, "name", "FreeSwapSpaceSize");		dataSet2.set(i, "description", FreeSwapSpaceSizeString);
		

		//
		// Java Virtual Machine (JVM)
		name = null;
		mBeanInfo = null;
		try {
			name = new ObjectName("java.lang:type=Runtime");
		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
		try {
			mBeanInfo = mbs.getMBeanInfo(name);
		} catch (IntrospectionException e2) {
			e2.printStackTrace();
		} catch (InstanceNotFoundException e2) {
			e2.printStackTrace();
		} catch (ReflectionException e2) {
			e2.printStackTrace();
		}
		
		String SpecName = null;
		String SpecVendor = null;
		String SpecVersion = null;
		String VmName = null;
		String VmVendor = null;
		String VmVersion = null;
		String BootClassPath = null;
		String ClassPath = null;
		String LibraryPath = null;
		
		// Same one-try pattern for the Runtime MBean: a failure at one attribute leaves it and all
		// later ones null, so e.g. a failure on VmName also blanks everything from VmVendor
		// through LibraryPath.
		try {
			SpecName = (String) mbs.getAttribute(name, "SpecName");
			SpecVendor = (String) mbs.getAttribute(name, "SpecVendor");
			SpecVersion = (String) mbs.getAttribute(name, "SpecVersion");
			VmName = (String) mbs.getAttribute(name, "VmName");
			VmVendor = (String) mbs.getAttribute(name, "VmVendor");
			VmVersion = (String) mbs.getAttribute(name, "VmVersion");
			BootClassPath = (String) mbs.getAttribute(name, "BootClassPath");
			ClassPath = (String) mbs.getAttribute(name, "ClassPath");
			LibraryPath = (String) mbs.getAttribute(name, "LibraryPath");
		} catch (AttributeNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstanceNotFoundException e1) {
			e1.printStackTrace();
		} catch (MBeanException e1) {
			e1.printStackTrace();
		} catch (ReflectionException e1) {
			e1.printStackTrace();
		}
		
		DataSet dataSet3 = new DataSet(); 
		dataSet3.setName("OUT_XPUSH_INFORMATION_JVM_DS");
		dataSet3.addColumn("name", PlatformDataType.STRING );
		dataSet3.addColumn("description", PlatformDataType.STRING);	
		i = dataSet3.newRow();		dataSet3.set(i, "name", "SpecName");		dataSet3.set(i, "description", SpecName );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "SpecVendor");		dataSet3.set(i, "description", SpecVendor );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "SpecVersion");		dataSet3.set(i, "description", SpecVersion );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "VmName");		dataSet3.set(i, "description", VmName );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "VmVendor");		dataSet3.set(i, "description", VmVendor );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "VmVersion");		dataSet3.set(i, "description", VmVersion );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "BootClassPath");		dataSet3.set(i, "description", BootClassPath );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "ClassPath");		dataSet3.set(i, "description", ClassPath );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "LibraryPath");		dataSet3.set(i, "description", LibraryPath );
		
		//
		// The amount of free memory in the Java Virtual Machine.
		// Returns: an approximation to the total amount of memory currently available for future allocated objects, measured in bytes.
		// The amount of memory currently available for use by the Java Virtual Machine.
		// Returns: the number of bytes of memory currently available for use by this runtime.
		// The maximum amount of memory that the Java Virtual Machine will attempt to use. 
		// If there is no inherent limit then the value Long.MAX_VALUE will be returned.
		long maxMemory = Runtime.getRuntime().maxMemory();
		// These Runtime values are separate reads, so the used figure is approximate. With total
		// 268435456 and free 67108864, used is 201326592, i.e. 192 MB of the 256 MB currently
		// reserved, while maxMemory is the ceiling the heap may grow to.
		long totalHeapMemory = Runtime.getRuntime().totalMemory();
		long freeHeapMemory = Runtime.getRuntime().freeMemory();
		long usedHeapMemory = totalHeapMemory - freeHeapMemory;
		NumberFormat decimalFormat = new DecimalFormat("#,###,###,### byte");
		String maxMemoryString = decimalFormat.format(maxMemory);
		String totalHeapMemoryString = decimalFormat.format(totalHeapMemory);
		String usedHeapMemoryString = decimalFormat.format(usedHeapMemory);
		String freeHeapMemoryString = decimalFormat.format(freeHeapMemory);		
		// The four heap rows follow the nine Runtime rows, giving thirteen JVM rows, with free
		// listed before used.
		i = dataSet3.newRow();		dataSet3.set(i, "name", "maxMemory");		dataSet3.set(i, "description", maxMemoryString );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "totalHeapMemory");		dataSet3.set(i, "description", totalHeapMemoryString );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "freeHeapMemory");		dataSet3.set(i, "description", freeHeapMemoryString );
		i = dataSet3.newRow();		dataSet3.set(i, "name", "usedHeapMemory");		dataSet3.set(i, "description", usedHeapMemoryString );
			
		// Datasets are added in server, operating-system, JVM order just before the send; a
		// failure to send is only printed.
		platformData.addDataSet( dataSet );
		platformData.addDataSet( dataSet2 );
		platformData.addDataSet( dataSet3 );
		
		// sends data
		try {
			platformResponse.sendData();
		} catch (PlatformException e) {
			e.printStackTrace();
		}
	}
}
