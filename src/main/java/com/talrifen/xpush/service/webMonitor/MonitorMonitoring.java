/*
 * Reports xpush server statistics, read from MBeans on the platform MBean server, to a logged-in
 * monitor client. A session without XPUSHID gets ErrorCode 9 and nothing else. When the request
 * carries eachContainerNumber, only that container MBean's attributes are returned, in
 * OUT_XPUSH_MONITOR_CONTAINER_DS. Otherwise the reply carries four datasets: JVM heap figures,
 * publish service counters, main queue figures, and one row per provider. Attribute reads that
 * fail inside the try blocks are printed and leave zero or null values in the report.
 */
package com.talrifen.xpush.service.webMonitor;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.service.provider.ProviderData;
import com.talrifen.xpush.service.provider.XpushProviderServiceMBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorMonitoring extends HttpServlet {
	
	
	@Override
	protected void  service(HttpServletRequest request,
			HttpServletResponse response) {	
		// getSession() creates an empty session when none exists, so a client that never logged in
		// gets the code 9 reply rather than an error.
		String JMXPORT = (String) request.getSession().getAttribute("JMXPORT");
		String JMXID = (String) request.getSession().getAttribute("JMXID");
		String JMXPASSWD = (String) request.getSession().getAttribute("JMXPASSWD");
		String XPUSHID = (String) request.getSession().getAttribute("XPUSHID");
		String XPUSHPASSWD = (String) request.getSession().getAttribute("XPUSHPASSWD");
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
		
		
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		String messages = null;

		// The success variables are set before any dataset is built; messages is still null, so
		// ErrorMsg goes out with no text.
		varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
		varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, messages));

		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);
		
		
		platformData.getDataSetList();

		//MBean객체서버를 가져온다.
		ObjectName name = null;
		MBeanInfo mBeanInfo = null ;
		MBeanServer mbs = null;

		String eachContainerNumber = null;
		eachContainerNumber = request.getParameter("eachContainerNumber");
		
		// The presence of this parameter selects the single-container report, which returns early;
		// without it, the full report below runs.
		if(eachContainerNumber !=null){
			//name=container object familiy

			//container attribute
			int xpushContainerCount = 0 , xpushServantCount = 0 , totalClientCount = 0;
			long totalPushedCount = 0; 
			mbs = null;
			mbs = ManagementFactory.getPlatformMBeanServer();

			//MBean객체 이름
			name = null;
			mBeanInfo = null;
			StringBuffer containerObjectName = new StringBuffer();
			// The parameter is appended unchecked, so 3 gives
			// xpush:type=xpush_Container_monitor,name=container#3. A value containing a comma or
			// an equals sign makes the name malformed, and the client gets "invalid container
			// number."
			containerObjectName.append("xpush:type=xpush_Container_monitor,name=container#");
			containerObjectName.append(eachContainerNumber);
			try {
				name = new ObjectName(containerObjectName.toString());
			} catch (MalformedObjectNameException e2) {
				e2.printStackTrace();
				MonitorConfiguration.sendError(response, "invalid container number.");
				return;
				
			} catch (NullPointerException e2) {
				e2.printStackTrace();
				
			}

			//MBean객체 정보 가져오기
			if (!mbs.isRegistered(name)) {
				MonitorConfiguration.sendError(response, "container not found.");
				return;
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

			int clientCount = 0, currentPoolSize = 0, poolCoreSize = 0;
			int poolMaxSize = 0 , countInQueue = 0 , maxCapacity = 0;
			int i = 0;
			long pushed = 0, poolKeepAliveTime = 0, queueCount = 0;
			String averageDelay = null,tps = null,maxDelay = null;
			float servantDelay = 0;

			try {
				// Each cast unboxes the attribute, so the MBean must return exactly the Integer,
				// Long, Float or String written here. Once one read throws a caught exception, the
				// reads after it are skipped and keep their 0 or null defaults, and the dataset is
				// still sent.
				clientCount = (int)mbs.getAttribute(name,"ServantNum");
				pushed = (long)mbs.getAttribute(name,"Pushed");
				currentPoolSize = (int)mbs.getAttribute(name,"CurrentPoolSize");
				poolCoreSize = (int)mbs.getAttribute(name,"PoolCoreSize");
				poolMaxSize = (int)mbs.getAttribute(name,"PoolMaxSize");
				poolKeepAliveTime = (long)mbs.getAttribute(name,"PoolKeepAliveTime");
				averageDelay = (String)mbs.getAttribute(name,"AverageDelay");
				countInQueue = (int)mbs.getAttribute(name,"CountInQueue");
				servantDelay = (float)mbs.getAttribute(name,"ServantDelay");
				tps = (String)mbs.getAttribute(name,"Tps");
				maxDelay = (String)mbs.getAttribute(name,"MaxDelay");
				maxCapacity = (int)mbs.getAttribute(name,"MaxCapacity");
				queueCount = (long)mbs.getAttribute(name,"QueueCount");
			} catch (AttributeNotFoundException e1) {
				
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				
				e1.printStackTrace();
			} catch (MBeanException e1) {
				
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				
				e1.printStackTrace();
			}

			// Builds ten rows in a fixed order, each pairing a label with a value read above, so a
			// skipped read shows as its 0 or null default.
			DataSet dateSet5 = new DataSet();
			dateSet5.setName("OUT_XPUSH_MONITOR_CONTAINER_DS");
			dateSet5.addColumn("name", PlatformDataType.STRING);
			dateSet5.addColumn("description", PlatformDataType.STRING);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","Client Count");
			dateSet5.set(i, "description", clientCount);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","pushed");
			dateSet5.set(i, "description", pushed);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","currentPoolSize");
			dateSet5.set(i, "description", currentPoolSize);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","poolKeepAliveTime");
			dateSet5.set(i, "description", poolKeepAliveTime);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","averageDelay");
			dateSet5.set(i, "description", averageDelay);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","countInQueue");
			dateSet5.set(i, "description", countInQueue);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","tps");
			dateSet5.set(i, "description", tps);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","maxDelay");
			dateSet5.set(i, "description", maxDelay);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","maxCapacity");
			dateSet5.set(i, "description", maxCapacity);
			i = dateSet5.newRow();
			dateSet5.set(i, "name","queueCount");
			dateSet5.set(i, "description", queueCount);
			platformData.addDataSet(dateSet5);

			
			try {
				// Only the container dataset is attached, so this reply carries none of the
				// memory, publisher, queue or provider datasets.
				platformResponse.sendData();
			} catch (PlatformException e2) {
				e2.printStackTrace();
			}	
			return;
		}

		int i = 0;
		DataSet dataSet = new DataSet();
		dataSet.setName("OUT_XPUSH_MONITOR_MEMORY_DS");
		dataSet.addColumn("name", PlatformDataType.STRING);
		dataSet.addColumn("description", PlatformDataType.STRING);
		// maxMemory is the most the heap may grow to, totalMemory is the heap currently reserved,
		// and freeMemory is the unused part of that reservation, all in bytes for the running JVM.
		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalHeapMemory = Runtime.getRuntime().totalMemory();
		long freeHeapMemory = Runtime.getRuntime().freeMemory();
		// Used heap is reserved minus free: a total of 536,870,912 and a free amount of
		// 200,000,000 give 336,870,912, which the pattern prints with comma groups of three as
		// "336,870,912 byte".
		long usedHeapMemory = totalHeapMemory - freeHeapMemory;
		NumberFormat decimalFormat = new DecimalFormat("#,###,###,### byte");
		String maxMemoryString = decimalFormat.format(maxMemory);
		String totalHeapMemoryString = decimalFormat.format(totalHeapMemory);
		String usedHeapMemoryString = decimalFormat.format(usedHeapMemory);
		String freeHeapMemoryString = decimalFormat.format(freeHeapMemory);
		i = dataSet.newRow();
		dataSet.set(i, "name","maxMemory");
		dataSet.set(i, "description", maxMemoryString);
		i = dataSet.newRow();
		dataSet.set(i, "name","totalHeapMemory");
		dataSet.set(i, "description", totalHeapMemoryString);
		i = dataSet.newRow();
		dataSet.set(i, "name","freeHeapMemory");
		dataSet.set(i, "description", freeHeapMemoryString);
		i = dataSet.newRow();
		dataSet.set(i, "name","usedHeapMemory");
		dataSet.set(i, "description", usedHeapMemoryString);

		mbs = null;
		mbs = ManagementFactory.getPlatformMBeanServer();

		//MBean객체 이름
		name = null;
		mBeanInfo = null;
		try {
			// The publish service MBean name is fixed; if nothing is registered under it, the
			// reads below throw InstanceNotFoundException, which is printed, and the dataset
			// reports zeros.
			name = new ObjectName("xpush:type=xpushPublishService");
		} catch (MalformedObjectNameException e2) {
			e2.printStackTrace();
			
		} catch (NullPointerException e2) {
			e2.printStackTrace();
			
		}

		//MBean객체 정보 가져오기
		try {
			mBeanInfo = mbs.getMBeanInfo(name);
		} catch (IntrospectionException e2) {
			e2.printStackTrace();
			
		} catch (InstanceNotFoundException e2) {
			e2.printStackTrace();
			
		} catch (ReflectionException e2) {
			e2.printStackTrace();
			
		}

		int xpushContainerCount = 0 , xpushServantCount = 0 , totalClientCount = 0;
		long totalPushedCount = 0; 

		try {
			xpushContainerCount = (int)mbs.getAttribute(name,"XpushContainerCount");
			xpushServantCount = (int)mbs.getAttribute(name,"XpushServantCount");
			totalClientCount = (int)mbs.getAttribute(name,"TotalClientCount");
			totalPushedCount = (long)mbs.getAttribute(name,"TotalPushedCount");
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
		dataSet2.setName("OUT_XPUSH_MONITOR_PUBLISHER_DS");
		dataSet2.addColumn("name", PlatformDataType.STRING);
		dataSet2.addColumn("description", PlatformDataType.STRING);
		i = dataSet2.newRow();
		dataSet2.set(i, "name","Container Count");
		dataSet2.set(i, "description", xpushContainerCount);
		i = dataSet2.newRow();
		dataSet2.set(i, "name","Servant Count");
		dataSet2.set(i, "description", xpushServantCount);
		i = dataSet2.newRow();
		dataSet2.set(i, "name","Total Client Count");
		dataSet2.set(i, "description", totalClientCount);
		i = dataSet2.newRow();
		dataSet2.set(i, "name","Total Pushed Count");
		dataSet2.set(i, "description", totalPushedCount);


		int mainCountInQueue = 0;
		float mainQueueAverageMessageInQueue = 0 , mainQueueWaitingRatio = 0;
		try {
			// The main queue figures come from the same publish service MBean as the counters
			// above, with the same zero defaults on failure.
			mainCountInQueue = (int)mbs.getAttribute(name,"MainCountInQueue");
			mainQueueAverageMessageInQueue = (float)mbs.getAttribute(name,"MainQueueAverageMessageInQueue");
			mainQueueWaitingRatio = (float)mbs.getAttribute(name,"MainQueueWaitingRatio");
		} catch (AttributeNotFoundException e2) {
			e2.printStackTrace();
		} catch (InstanceNotFoundException e2) {
			e2.printStackTrace();
		} catch (MBeanException e2) {
			e2.printStackTrace();
		} catch (ReflectionException e2) {
			e2.printStackTrace();
		}

		DataSet dataSet3 = new DataSet();
		dataSet3.setName("OUT_XPUSH_MONITOR_MAINQUEUE_DS");
		dataSet3.addColumn("name", PlatformDataType.STRING);
		dataSet3.addColumn("description", PlatformDataType.STRING);
		i = dataSet3.newRow();
		dataSet3.set(i, "name","mainCountInQueue");
		dataSet3.set(i, "description", mainCountInQueue);
		i = dataSet3.newRow();
		dataSet3.set(i, "name","mainQueueAverageMessageInQueue");
		dataSet3.set(i, "description", mainQueueAverageMessageInQueue);
		i = dataSet3.newRow();
		dataSet3.set(i, "name","mainQueueWaitingRatio");
		dataSet3.set(i, "description", mainQueueWaitingRatio);

		
		//Provider
		name = null;
		mBeanInfo = null;
		try {	
			// name now points at the provider service, which the proxy below calls.
			name = new ObjectName("xpush:type=xpushProviderService");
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
		
		String ip = null;
		int port = 0;
		long provideringCount = 0;
		DataSet dataSet4 = new DataSet();
		dataSet4.setName("OUT_XPUSH_MONITOR_PROVIDER_DS");
		dataSet4.addColumn("ip", PlatformDataType.STRING);
		dataSet4.addColumn("port", PlatformDataType.STRING);
		dataSet4.addColumn("count", PlatformDataType.STRING);
		try {
			int providerCount = (int)mbs.getAttribute(name,"ProviderCount");
		} catch (AttributeNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstanceNotFoundException e1) {
			e1.printStackTrace();
		} catch (MBeanException e1) {
			e1.printStackTrace();
		} catch (ReflectionException e1) {
			e1.printStackTrace();
		}
		// The proxy turns getProviderData into an MBean call on the provider service; false means
		// the proxy does not implement NotificationEmitter. This call sits outside any try, so its
		// exceptions are not caught here.
		XpushProviderServiceMBean providerService = MBeanServerInvocationHandler.newProxyInstance (mbs, name, XpushProviderServiceMBean.class, false);
		List<ProviderData> providerDatas = providerService.getProviderData();
		
		// Each provider adds one row with its ip, port and count; an empty list leaves the dataset
		// with columns only.
		for(ProviderData providerData : providerDatas){
			i = dataSet4.newRow();
			dataSet4.set(i, "ip",providerData.ip);
			dataSet4.set(i, "port", providerData.port);
			dataSet4.set(i, "count", providerData.provideringCount);
		}
		
		// The four datasets are attached only now, just before sending, in the order memory,
		// publisher, main queue, provider.
		platformData.addDataSet(dataSet);
		platformData.addDataSet(dataSet2);
		platformData.addDataSet(dataSet3);
		platformData.addDataSet(dataSet4);
			
		try {
			platformResponse.sendData();
		} catch (PlatformException e2) {
			e2.printStackTrace();
		}	

	}

	
	//PlatformData variable names and values
	static class PLATFORM_DATA_VARIABLE{
		public static final String ERROR_CODE    = "ErrorCode";
		public static final String ERROR_MSG     = "ErrorMsg";
		
		public static class ERROR_CODE_VALUE{
			public static final String MINUS_ONE = "-1";
			public static final String ZERO      = "0";
		}
	}
}
