/*
 * Serves a servlet endpoint through which a monitoring client with a valid session can view, edit
 * and reload the server's XML service configuration, with data passed in the platform request and
 * response format. The request parameter "command" picks the path. Value 1 reads the configuration
 * file and returns two data sets: a flattened tree of services, attributes and dependencies, and a
 * short list of selected tunable attributes. Value 2 applies rows sent by the client to matching
 * attributes and writes the file back. Value 3 reloads the service definition through the service
 * manager factory. Every path first requires an XPUSHID session attribute, and later failures are
 * reported through sendError with error code -1.
 */
package com.talrifen.xpush.service.webMonitor;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.tx.HttpPlatformRequest;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;
import com.talrifen.xpush.fw.service.publish.XpushPublishServiceMBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import com.talrifen.xpush.loader.XPushConfigLoader;
import com.talrifen.xpush.loader.xstream.model.Server;
import com.talrifen.xpush.loader.xstream.model.manager.Manager;
import com.talrifen.xpush.loader.xstream.model.service.Attribute;
import com.talrifen.xpush.loader.xstream.model.service.Depends;
import com.talrifen.xpush.loader.xstream.model.service.Service;

/**
 * Has no instance fields, so each request works only on local objects, the HTTP session and the
 * configuration file on disk.
 */
public class MonitorConfiguration extends HttpServlet {
	
	/**
	 * Overrides HttpServlet.service, so every HTTP method reaches this handler. It checks the
	 * session, parses the platform request, prepares a success reply with ErrorCode 0, then
	 * branches on the command parameter. Each branch either fills and sends that reply or returns
	 * early through sendError.
	 */
	protected void service(final HttpServletRequest request, final HttpServletResponse response){
		// getSession() with no argument creates a session when none exists, so a request with no
		// session gets null for all five attributes and takes the invalid-session branch below.
		String JMXPORT = (String)(request.getSession().getAttribute("JMXPORT"));
		String JMXID = (String)(request.getSession().getAttribute("JMXID"));
		String JMXPASSWD = (String)(request.getSession().getAttribute("JMXPASSWD"));
		String XPUSHID = (String)(request.getSession().getAttribute("XPUSHID"));
		String XPUSHPASSWD = (String)(request.getSession().getAttribute("XPUSHPASSWD"));
		
		// A missing XPUSHID is reported with ErrorCode 9, not the -1 used by sendError, so the
		// client can tell a lost session apart from a failed operation.
		if(XPUSHID == null){
			PlatformData platformData = new PlatformData();
			VariableList varList = platformData.getVariableList();
			varList.add(Variable.createVariable("ErrorCode", "9"));
			varList.add(Variable.createVariable("ErrorMsg", "session invalidated."));

			// The reply is written straight to the servlet response, and the return keeps any
			// command from running.
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);		
			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			return;
		}
		
		// Wraps the request so its body can be parsed into PlatformData. A PlatformException from
		// receiveData is only printed and processing goes on. Only command 2 reads the parsed
		// data, through pData.
		HttpPlatformRequest platformRequest = new HttpPlatformRequest(request, "PlatformXml");
		
		try
		{
			platformRequest.receiveData();
		}
		catch (PlatformException e)
		{
			e.printStackTrace();
		}
		// Compared below against "1", "2" and "3" to choose the branch.
		String commandParam = request.getParameter("command");
		PlatformData pData = platformRequest.getData();
		
		int command = 1;
		
		// create out data
		PlatformData			platformData 	= new PlatformData();
		VariableList 			varList	 		= platformData.getVariableList();
		// Builds <xpush.home>/conf/xpush_config.xml with the platform file separator. For example,
		// xpush.home=/opt/xpush on a Unix system gives /opt/xpush/conf/xpush_config.xml. Commands
		// 2 and 3 build this same path again for writing and reloading.
		String serviceDefinitionFile = System.getProperty("xpush.home") +System.getProperty("file.separator") +  "conf" + System.getProperty("file.separator") +  "xpush_config.xml";
		
		// set out data
		String message = null;
		
		// Prepares the success reply up front with ErrorCode "0" and ErrorMsg taken from message,
		// which is null here. Branches that succeed add their data sets to platformData and send
		// through platformResponse. Failures use sendError, which builds a separate reply.
		varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, "0"));
		varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, message));
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);

		// Data sets are added to platformData after this call and before sendData is invoked.
		platformResponse.setData(platformData);		
		platformData.getDataSetList();
		// Command 1 builds two read-only views of the configuration file and sends both to the
		// client.
		if(commandParam.equals("1")){
			int i = 0;
			// Rows record a pre-order walk of the configuration tree. "level" is the depth,
			// "select" is the row kind (service, attribute or depends), and name and value carry
			// the item. For example, service A with attribute X that depends on inline service B
			// with attribute Y gives rows (1,service,A,codeA), (2,attribute,X,valX), (2,depends),
			// (3,service,B,codeB), (4,attribute,Y,valY).
			DataSet dataSet = new DataSet();
			dataSet.setName("OUT_XPUSH_CONF_TOTAL_DS");
			dataSet.addColumn("level", PlatformDataType.STRING);
			dataSet.addColumn("select", PlatformDataType.STRING);
			dataSet.addColumn("name", PlatformDataType.STRING);
			dataSet.addColumn("value", PlatformDataType.STRING);
			// read parses the file into the Server model. A RuntimeException is only printed and
			// leaves TotalxmlClass null.
			XPushConfigLoader TotalreadNWriteXml=XPushConfigLoader.getInstance();

			Server TotalxmlClass = null;
			try {
				TotalxmlClass = TotalreadNWriteXml.read(serviceDefinitionFile);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			// If this second read throws, the result of the first read is kept. TotalxmlClass is
			// therefore null only when both reads fail.
			try {
				TotalxmlClass = TotalreadNWriteXml.read(serviceDefinitionFile);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			// Without a parsed model there is nothing to walk, so the client gets error code -1
			// and the failing path.
			if (TotalxmlClass == null) {
				sendError(response, "Fail to read configuration file " + serviceDefinitionFile);
				return;
			}
			Manager Totalmanager = TotalxmlClass.getManager();
			// The raw casts to ArrayList require getServiceList, and the list getters below, to
			// return ArrayList instances. Any other List type would throw ClassCastException.
			ArrayList<Service> TotalserviceList = (ArrayList) Totalmanager.getServiceList();

			// Each top-level service adds one level-1 row holding its name and its code, followed
			// by all of its rows at deeper levels.
			for(int count = 0; count < TotalserviceList.size(); count++){
				Service service = TotalserviceList.get(count);
				i = dataSet.newRow();
				dataSet.set(i, "level", "1");
				dataSet.set(i, "select", "service");
				dataSet.set(i, "name", service.getName());
				dataSet.set(i, "value", service.getCode());
			    ArrayList<Attribute> attributeList = (ArrayList)service.getAttributeList();

			    // Direct attributes become level-2 rows in the order the model lists them.
			    for(int attributeListCount = 0; attributeListCount < attributeList.size(); attributeListCount++){
			    	Attribute attribute = attributeList.get(attributeListCount);
					i = dataSet.newRow();
					dataSet.set(i, "level", "2");
					dataSet.set(i, "select", "attribute");
					dataSet.set(i, "name", attribute.getName());
					dataSet.set(i, "value", attribute.getValue());	
			    }
			    
			    // A depends entry either contains inline services or holds only a value. Inline
			    // services add a level-2 "depends" marker with no name, then their own rows from
			    // level 3 down. A value-only entry adds a single level-2 "depends" row whose name
			    // is that value.
			    ArrayList<Depends> dependsList = (ArrayList)service.getDependsList();
			    for(int dependsListCount = 0; dependsListCount < dependsList.size(); dependsListCount++){
			    	Depends depends = dependsList.get(dependsListCount);
			    	int dependsServiceSize = 0;
			    	ArrayList<Service> dependsService = (ArrayList)depends.getServiceList();
			    	dependsServiceSize  = dependsService.size();
			    	// A non-empty service list means inline services. The marker row has its name
			    	// and value left unset.
			    	if(dependsServiceSize != 0){
						i = dataSet.newRow();
						dataSet.set(i, "level", "2");
						dataSet.set(i, "select", "depends");     	   		
			    	   	for(int dependsServiceCount = 0; dependsServiceCount < dependsServiceSize; dependsServiceCount++){
			    	   		i = dataSet.newRow();
			    	   		dataSet.set(i, "level", "3");
			    			dataSet.set(i, "select", "service");
			    			dataSet.set(i, "name", dependsService.get(dependsServiceCount).getName());
			    			dataSet.set(i, "value", dependsService.get(dependsServiceCount).getCode());
			    			// Attributes of an inline dependency service go one level deeper than
			    			// that service, at level 4.
			    			int dependsServiceAttributeListSize = dependsService.get(dependsServiceCount).getAttributeList().size();
			    			if(dependsServiceAttributeListSize != 0){
			    				int dependsServiceAttributeListCount = 0;
			    			    for(dependsServiceAttributeListCount = 0; dependsServiceAttributeListCount < dependsServiceAttributeListSize; dependsServiceAttributeListCount++){
			    			    	i = dataSet.newRow();
			    					dataSet.set(i, "level", "4");
			    					dataSet.set(i, "select", "attribute");     	   		
			    					dataSet.set(i, "name", ((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).getName());
			    					dataSet.set(i, "value", ((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).getValue());			    			    		    			    	
			    			    }
			    			}
			    			// Depends entries of a level-3 service follow the same pattern one
			    			// step down: a level-4 marker, level-5 services and level-6
			    			// attributes. Depends entries of level-5 services are not walked, so
			    			// the view ends at level 6.
			    			int dependsServiceDependsListSize = dependsService.get(dependsServiceCount).getDependsList().size();

			    			if(dependsServiceDependsListSize != 0){
			    				ArrayList<Service> dependsDependsService;
				    			int dependsServiceDependsListCount = 0;
			    				for( dependsServiceDependsListCount = 0; dependsServiceDependsListCount < dependsServiceDependsListSize; dependsServiceDependsListCount++){
			    	    			dependsDependsService = (ArrayList)((Depends)dependsService.get(dependsServiceCount).getDependsList().get(dependsServiceDependsListCount)).getServiceList();
			    	    			if(dependsDependsService.size() != 0){
			    			    		i = dataSet.newRow();
			    			    		dataSet.set(i, "level", "4");
			    					  	dataSet.set(i, "select", "depends"); 
				    	        		int dependsDependsServiceCount = 0;
				    					for( dependsDependsServiceCount = 0; dependsDependsServiceCount < dependsDependsService.size(); dependsDependsServiceCount++){
				    	    			   		i = dataSet.newRow();
				    	    					dataSet.set(i, "level", "5");
				    	    					dataSet.set(i, "select", "service");
				    	    					dataSet.set(i, "name", dependsDependsService.get(dependsDependsServiceCount).getName());
				    	    					dataSet.set(i, "value", dependsDependsService.get(dependsDependsServiceCount).getCode());
					   		        			if(dependsDependsService.get(dependsDependsServiceCount).getAttributeList().size() != 0){
					   		        				int dependsDependsServiceAttributeCount = 0;
					   		        				for(dependsDependsServiceAttributeCount = 0; dependsDependsServiceAttributeCount < dependsDependsService.get(dependsDependsServiceCount).getAttributeList().size(); dependsDependsServiceAttributeCount++){
					   		    		        		i = dataSet.newRow();
					   		    		        		dataSet.set(i, "level", "6"); 
					   		    		        		dataSet.set(i, "select", "attribute"); 	  
					   		    		        		dataSet.set(i, "name", ((Attribute)dependsDependsService.get(dependsDependsServiceCount).getAttributeList().get(dependsDependsServiceAttributeCount)).getName()); 	  
					   		    		        		dataSet.set(i, "value", ((Attribute)dependsDependsService.get(dependsDependsServiceCount).getAttributeList().get(dependsDependsServiceAttributeCount)).getValue());
					   		        				}
					   		        			}
					   
				    	        		}
			    	    			}
			  	 						else{
			    		        		// A value-only depends entry under a level-3 service gives
			    		        		// one level-4 "depends" row named by the entry's value.
			    		        		i = dataSet.newRow();
			    		        		dataSet.set(i, "level", "4"); 
			    		        		dataSet.set(i, "select", "depends"); 
			    		        		dataSet.set(i, "name", ((Depends)dependsService.get(dependsServiceCount).getDependsList().get(dependsServiceDependsListCount)).getValue()); 				    					
			    					}
								}
			    		
			    			}	
			    	   	}
			    	   
			    	}
			    	else{
				    	// A value-only depends entry of a top-level service gives one level-2 row
				    	// whose name is the referenced value.
				    	i = dataSet.newRow();
			    		dataSet.set(i, "level", "2");
			    		dataSet.set(i, "select", "depends");     	   		
			    		dataSet.set(i, "name", depends.getValue());			    		
			    	}
	    		}
	  		}
			// The simple view has one row for each selected setting. Rows for direct attributes
			// fill serviceName, attributeName and attributeValue, and set the three depends
			// columns to "". Rows from inline dependencies fill serviceName and the depends
			// columns, and set the attribute columns to "". Command 2 reads this same six-column
			// shape back and uses an empty attributeName to choose between the two kinds.
			DataSet dataSet4 = new DataSet();
			dataSet4.setName("OUT_XPUSH_CONF_SIMPLE_DS");
			dataSet4.addColumn("serviceName", PlatformDataType.STRING);
			dataSet4.addColumn("attributeName", PlatformDataType.STRING);
			dataSet4.addColumn("attributeValue", PlatformDataType.STRING);
			dataSet4.addColumn("dependsServiceName", PlatformDataType.STRING);
			dataSet4.addColumn("dependsAttributeName", PlatformDataType.STRING);
			dataSet4.addColumn("dependsAttributeValue", PlatformDataType.STRING);
			
			
			// Reads the file again, twice, for the simple view. As above, a failed second read
			// keeps the first read's result.
			XPushConfigLoader readNWriteXml=XPushConfigLoader.getInstance();
			
			Server xmlClass = null;
			try {
				xmlClass = readNWriteXml.read(serviceDefinitionFile);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			try {
				xmlClass = readNWriteXml.read(serviceDefinitionFile);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			Manager manager = xmlClass.getManager();
			ArrayList<Service> serviceList = (ArrayList) manager.getServiceList();

			// Walks every attribute of every top-level service and keeps only fixed pairs of
			// service name and attribute name. Matching uses String.equals, so case counts, as in
			// "bufferingMaxDelay" against "BufferingMaxDelay". Rows follow the order of the
			// attributes within each service. A service name that appears twice in the file adds
			// rows for both.
			for(int count = 0; count < serviceList.size(); count++){
				Service service = serviceList.get(count);
			    ArrayList<Attribute> attributeList = (ArrayList)service.getAttributeList();
			    for(int attributeListCount = 0; attributeListCount < attributeList.size(); attributeListCount++){
			    	Attribute attribute = attributeList.get(attributeListCount);	    
			    	// For Publisher, six settings are kept: Port, ContainerNum,
			    	// ServantGarbageInterval and three thread pool sizes and times. Each one found
			    	// adds one row.
			    	if(service.getName().equals("Publisher")){   		
			    		if(attribute.getName().equals("Port")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}
			    		if(attribute.getName().equals("ContainerNum")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}
			    		
			    		if(attribute.getName().equals("ServantGarbageInterval")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}		    	
			    		if(attribute.getName().equals("ThreadPoolCoreSize")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}
			    		
			    		if(attribute.getName().equals("ThreadPoolMaxSize")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    		if(attribute.getName().equals("ThreadPoolKeepAliveTime")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    	}		    	
			    	// Only MaxCapacity is kept from PublisherPushMessageQueue.
			    	if(service.getName().equals("PublisherPushMessageQueue")){   		
			    		if(attribute.getName().equals("MaxCapacity")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}		    		
			    	}
			    	// MiPlatformProtocol and MiPlatformProtocol2 (below) keep the same four
			    	// settings: KeepAlive, TimeOut, bufferingMaxDelay and bufferingMaxCount.
			    	if(service.getName().equals("MiPlatformProtocol")){   		
			    		if(attribute.getName().equals("KeepAlive")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    		if(attribute.getName().equals("TimeOut")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}
						if(attribute.getName().equals("bufferingMaxDelay")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}		    		
			    		
			    		if(attribute.getName().equals("bufferingMaxCount")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}  		
			    		
			    	}
			    	if(service.getName().equals("MiPlatformProtocol2")){   		
			    		if(attribute.getName().equals("KeepAlive")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    		if(attribute.getName().equals("TimeOut")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}
						if(attribute.getName().equals("bufferingMaxDelay")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}		    		
			    		
			    		if(attribute.getName().equals("bufferingMaxCount")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}  		 		
			    	}
			    	// PublishContainerFactory keeps MaxServantNum and three thread pool settings.
			    	// Its depends entries are handled separately after this attribute loop.
			    	if(service.getName().equals("PublishContainerFactory")){
			    		if(attribute.getName().equals("MaxServantNum")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    		if(attribute.getName().equals("ThreadPoolCoreSize")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}
						if(attribute.getName().equals("ThreadPoolMaxSize")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}		    		
			    		
			    		if(attribute.getName().equals("ThreadPoolKeepAliveTime")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}  		 		
			    	}
			    	// SocketPushMessageProvider, SocketProviderProtocol and PushMonitor below
			    	// contribute port, keep-alive and timeout settings.
			    	if(service.getName().equals("SocketPushMessageProvider")){
			    		if(attribute.getName().equals("Port")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    	}
			    	
			    	if(service.getName().equals("SocketProviderProtocol")){
			    		if(attribute.getName().equals("KeepAlive")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}			    		
			    		if(attribute.getName().equals("TimeOut")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}  		
			    	}
			    	if(service.getName().equals("PushMonitor")){
			    		if(attribute.getName().equals("Port")){
							i = dataSet4.newRow();
							dataSet4.set(i, "serviceName", service.getName());
							dataSet4.set(i, "attributeName", attribute.getName());
							dataSet4.set(i, "attributeValue", attribute.getValue());
							dataSet4.set(i, "dependsServiceName", "");
							dataSet4.set(i, "dependsAttributeName", "");
							dataSet4.set(i, "dependsAttributeValue", "");			    			    		    			    	
			    		}	    		
			    	}			    	
			    }
			    // For PublishContainerFactory, looks one level into inline dependency services and
			    // keeps each attribute named MaxCapacity. Each such row has serviceName
			    // PublishContainerFactory, empty attribute columns, and the dependency service
			    // name and attribute in the depends columns. Value-only depends entries have an
			    // empty service list and add nothing.
			    if(service.getName().equals("PublishContainerFactory")){
			    	ArrayList<Depends> dependsList = (ArrayList)service.getDependsList();
			    	for(int dependsListCount = 0; dependsListCount < dependsList.size(); dependsListCount++){
			    		Depends depends = dependsList.get(dependsListCount);
			    		int dependsServiceSize = 0;
			    		ArrayList<Service> dependsService = (ArrayList)depends.getServiceList();
			    		dependsServiceSize  = dependsService.size();
			    		if(dependsServiceSize != 0){
			    			for(int dependsServiceCount = 0; dependsServiceCount < dependsServiceSize; dependsServiceCount++){
			    			    int dependsServiceAttributeListSize = dependsService.get(dependsServiceCount).getAttributeList().size();
			    			    if(dependsServiceAttributeListSize != 0){
			    			    	int dependsServiceAttributeListCount = 0;
			    			    	for(dependsServiceAttributeListCount = 0; dependsServiceAttributeListCount < dependsServiceAttributeListSize; dependsServiceAttributeListCount++){
			    			    		if(((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).getName().equals("MaxCapacity")){
											i = dataSet4.newRow();
											dataSet4.set(i, "serviceName", service.getName());
											dataSet4.set(i, "attributeName", "");
											dataSet4.set(i, "attributeValue", "");
											dataSet4.set(i, "dependsServiceName", dependsService.get(dependsServiceCount).getName());
											dataSet4.set(i, "dependsAttributeName", ((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).getName());
											dataSet4.set(i, "dependsAttributeValue", ((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).getValue());
			    			    		}			    	
			    			    	}
			    			    }
			    		    }
			    		}
			    	}  
			    }
			    // For Log, keeps the PriorityRange attribute of the inline dependency services
			    // named ConsoleLogger, FileLogger and LogDispatcher, using the same depends-column
			    // row shape as PublishContainerFactory above. Other dependency service names add
			    // nothing.
			    if(service.getName().equals("Log")){
			    	ArrayList<Depends> dependsList = (ArrayList)service.getDependsList();
			    	for(int dependsListCount = 0; dependsListCount < dependsList.size(); dependsListCount++){
			    		Depends depends = dependsList.get(dependsListCount);
			    		int dependsServiceSize = 0;
			    		ArrayList<Service> dependsService = (ArrayList)depends.getServiceList();
			    		dependsServiceSize  = dependsService.size();
			    		if(dependsServiceSize != 0){
			    			for(int dependsServiceCount = 0; dependsServiceCount < dependsServiceSize; dependsServiceCount++){
			    				Service dependsServiceEach = dependsService.get(dependsServiceCount);
			    			    int dependsServiceAttributeListSize = dependsServiceEach.getAttributeList().size();
			    			    if(dependsServiceAttributeListSize != 0){
			    			    	int dependsServiceAttributeListCount = 0;
			    			    	for(dependsServiceAttributeListCount = 0; dependsServiceAttributeListCount < dependsServiceAttributeListSize; dependsServiceAttributeListCount++){
			    			    		// The service name is tested once for each attribute. An
			    			    		// attribute gives a row only when both its service name
			    			    		// and its own name match.
			    			    		if(dependsServiceEach.getName().equals("ConsoleLogger")){
			    			    			if(((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getName().equals("PriorityRange")){
												i = dataSet4.newRow();
												dataSet4.set(i, "serviceName", service.getName());
												dataSet4.set(i, "attributeName", "");
												dataSet4.set(i, "attributeValue", "");
												dataSet4.set(i, "dependsServiceName", dependsServiceEach.getName());
												dataSet4.set(i, "dependsAttributeName", ((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getName());
												dataSet4.set(i, "dependsAttributeValue", ((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getValue());
			    			    			}		
			    			    		}
			    			    		if(dependsServiceEach.getName().equals("FileLogger")){
			    			    			if(((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getName().equals("PriorityRange")){
												i = dataSet4.newRow();
												dataSet4.set(i, "serviceName", service.getName());
												dataSet4.set(i, "attributeName", "");
												dataSet4.set(i, "attributeValue", "");
												dataSet4.set(i, "dependsServiceName", dependsServiceEach.getName());
												dataSet4.set(i, "dependsAttributeName", ((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getName());
												dataSet4.set(i, "dependsAttributeValue", ((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getValue());
			    			    			}		
			    			    		}
			    			    		if(dependsServiceEach.getName().equals("LogDispatcher")){
			    			    			if(((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getName().equals("PriorityRange")){
												i = dataSet4.newRow();
												dataSet4.set(i, "serviceName", service.getName());
												dataSet4.set(i, "attributeName", "");
												dataSet4.set(i, "attributeValue", "");
												dataSet4.set(i, "dependsServiceName", dependsServiceEach.getName());
												dataSet4.set(i, "dependsAttributeName", ((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getName());
												dataSet4.set(i, "dependsAttributeValue", ((Attribute)dependsServiceEach.getAttributeList().get(dependsServiceAttributeListCount)).getValue());
			    			    			}		
			    			    		}
			    			    	}
			    			    }
			    		    }
			    		}
			    	}  
			    }
			}
			// Both views are sent together with the ErrorCode 0 reply. A PlatformException on send
			// is only printed.
			platformData.addDataSet(dataSet);
			platformData.addDataSet(dataSet4);
			
			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}	
		}
		else if(commandParam.equals("2")){
			// Command 2 loads the current file into a model, changes attribute values from the
			// client's rows, and writes the whole model back to the same path.
			XPushConfigLoader readNWriteXml=XPushConfigLoader.getInstance();
			
			Server xmlClass = null;
			try {
				xmlClass = readNWriteXml.read(serviceDefinitionFile);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			// A failed read returns before any row is applied, so the file is left untouched.
			if (xmlClass == null) {
				sendError(response, "Fail to read configuration file " + serviceDefinitionFile);
				return;
			}
			Manager manager = xmlClass.getManager();
	
			// The client sends its edits in a data set with the same six columns as
			// OUT_XPUSH_CONF_SIMPLE_DS. Without this data set nothing is changed or written.
			DataSet ds1 = pData.getDataSet("IN_XPUSH_CONF_SIMPLE_SAVE_DS");
			if (ds1 == null) {
				sendError(response, "no IN_XPUSH_CONF_SIMPLE_SAVE_DS");
				return;
			}
			
			int rowCount=0;
			
			// Each row is matched against every top-level service by exact name. Every matching
			// attribute is set, so duplicate names are all updated. Rows that match nothing change
			// nothing and produce no error. For example, row (Publisher, Port, 9000, "", "", "")
			// sets Publisher's Port to "9000". Row (Log, "", "", FileLogger, PriorityRange, v)
			// sets PriorityRange of the inline FileLogger under Log.
			for(rowCount=0;rowCount<ds1.getRowCount();rowCount++){
				String serviceName = ds1.getString(rowCount,"serviceName");	
				String attributeName = ds1.getString(rowCount,"attributeName");
				String attributeValue = ds1.getString(rowCount,"attributeValue");
				String dependsServiceName = ds1.getString(rowCount,"dependsServiceName");	
				String dependsAttributeName = ds1.getString(rowCount,"dependsAttributeName");
				String dependsAttributeValue = ds1.getString(rowCount,"dependsAttributeValue");
			    // The service list is fetched again for each row from the same manager, so a later
			    // row acts on values that earlier rows already changed.
			    ArrayList<Service> serviceList = (ArrayList) manager.getServiceList();    
			    for(int count = 0; count < serviceList.size(); count++){
			    	Service service = serviceList.get(count);
			    	if(service.getName().equals(serviceName)){
				    	// An empty attributeName marks a dependency row, the shape that command 1
				    	// sends for PublishContainerFactory and Log.
				    	if(attributeName.equals("")){
						    ArrayList<Depends> dependsList = (ArrayList)service.getDependsList();
						    for(int dependsListCount = 0; dependsListCount < dependsList.size(); dependsListCount++){
						    	Depends depends = dependsList.get(dependsListCount);
						    	int dependsServiceSize = 0;
						    	ArrayList<Service> dependsService = (ArrayList)depends.getServiceList();
						    	dependsServiceSize  = dependsService.size();
						    	if(dependsServiceSize != 0){
						    	   	for(int dependsServiceCount = 0; dependsServiceCount < dependsServiceSize; dependsServiceCount++){
						    	   		// Only inline services directly under the named service's
						    	   		// depends entries are searched. Deeper nesting and
						    	   		// value-only entries are not reached.
						    	   		if(dependsService.get(dependsServiceCount).getName().equals(dependsServiceName)){
						    			    int dependsServiceAttributeListSize = dependsService.get(dependsServiceCount).getAttributeList().size();	
						    			    if(dependsServiceAttributeListSize != 0){
						    			    	for(int dependsServiceAttributeListCount = 0; dependsServiceAttributeListCount < dependsServiceAttributeListSize; dependsServiceAttributeListCount++){
						    			    		if(((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).getName().equals(dependsAttributeName)){
						    			    			((Attribute)dependsService.get(dependsServiceCount).getAttributeList().get(dependsServiceAttributeListCount)).setValue(dependsAttributeValue);
						    			    		}
						    			    	}
						    			    }
						    		    }		    	   			    				    			    		    			    	
						    	   	}		
						    	}
						    }
				    	}
				    	else{
					    	// A non-empty attributeName updates direct attributes of the service
					    	// with that exact name. Depends entries are not searched on this path.
					    	ArrayList<Attribute> attributeList = (ArrayList)service.getAttributeList();
					    	for(int AttributeCount = 0; AttributeCount < attributeList.size(); AttributeCount++){
					    		Attribute attribute = attributeList.get(AttributeCount);	    		
					    		if(attribute.getName().equals(attributeName)){
					    			attribute.setValue(attributeValue);
					    		}
					    	}
				    	}		    
			    	}
			    }		 
			}
			
			try {
				// write takes the directory, ending in a separator, and the file name separately.
				// Together they name the same file that was read. Writing happens once, after all
				// rows are applied. A RuntimeException here leads to an error reply instead of the
				// success reply.
				readNWriteXml.write(xmlClass, System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator"), "xpush_config.xml");
			} catch (RuntimeException e) {
				e.printStackTrace();
				sendError(response, "Fail to write configuration file " + serviceDefinitionFile);
				return;
			}
			
			
			// On success the reply carries ErrorCode 0 and no data sets.
			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			
		}
		else if(commandParam.equals("3")){
			// Command 3 gets the JVM's platform MBean server and the object name of the publish
			// service MBean, then reloads the service definition file. Exceptions from these
			// lookups are only printed.
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	        ObjectName name = null;
	        MBeanInfo mBeanInfo = null;
	 
	        try {
	            // The ObjectName constructor throws MalformedObjectNameException for a badly
	            // formed string and NullPointerException for a null one. Both are caught and
	            // printed.
	            name = new ObjectName("xpush:type=xpushPublishService");
	        } catch (MalformedObjectNameException e) {
	            e.printStackTrace();
	        } catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	         
	        try {
	            // getMBeanInfo throws InstanceNotFoundException when nothing is registered under
	            // this name. That exception is printed and the reload below still runs.
	            mBeanInfo = mbs.getMBeanInfo(name);
	        } catch (IntrospectionException e) {
	            e.printStackTrace();
	        } catch (InstanceNotFoundException e) {
	            e.printStackTrace();
	        } catch (ReflectionException e) {
	            e.printStackTrace();
	        }
	        
	        // newProxyInstance builds a local proxy that forwards interface calls to the named
	        // MBean. It does not check that the MBean exists. The false argument leaves out
	        // NotificationEmitter support.
	        XpushPublishServiceMBean bean = (XpushPublishServiceMBean)MBeanServerInvocationHandler.newProxyInstance(mbs, name, XpushPublishServiceMBean.class, false);
	        
	        boolean isReload = true;	            
	        // Same path as serviceDefinitionFile, built again for the reload.
	        final String definitionFile = System.getProperty("xpush.home") +System.getProperty("file.separator") +  "conf" + System.getProperty("file.separator") +  "xpush_config.xml";
			// A false return from loadManager is reported as an error with code -1. Otherwise the
			// ErrorCode 0 reply is sent.
			if (!ServiceManagerFactory.loadManager(definitionFile, true)) {
				sendError(response, "Fail to load service definition file " + serviceDefinitionFile);
				return;
			}
			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Builds a separate reply with ErrorCode "-1" and the given message and writes it to the
	 * servlet response. The calls in service then return at once, so the shared success reply is
	 * not sent on those paths. A PlatformException while sending is only printed.
	 */
	static void sendError(HttpServletResponse response, String message) {
		PlatformData errorData = new PlatformData();
		VariableList errorList = errorData.getVariableList();
		errorList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
		errorList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, message));
		HttpPlatformResponse errorResponse = new HttpPlatformResponse(response);
		errorResponse.setData(errorData);
		try {
			errorResponse.sendData();
		} catch (PlatformException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Key names and code values for the reply variables. ERROR_CODE and ERROR_MSG hold the same
	 * names written as literals in the invalid-session reply.
	 */
	static class PLATFORM_DATA_VARIABLE {
		public static final String ERROR_CODE = "ErrorCode";
		public static final String ERROR_MSG = "ErrorMsg";
		
		public static class ERROR_CODE_VALUE {
			public static final String ZERO = "0"; 
			public static final String MINUS_ONE = "-1";
		}
	}
}
