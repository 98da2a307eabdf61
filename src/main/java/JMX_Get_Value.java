import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMX_Get_Value {
	public static void main (String[] argv){
		//JConsole 서버 IP, Port
		// 접속설정 JMX serviceURL 변경
		 System.out.println("Hello World JMX getValue");
		 
		 try 
		 {
			//X-Push JMX Parameter를 설정(admin) <property name="jmxRemoteURI" value="service:jmx:rmi:///jndi/rmi://IP:PORT/jmxrmi" />
			 // host and port of the JMX registry from the arguments, by default this machine
			 String host = argv.length > 0 ? argv[0] : "127.0.0.1";
			 String port = argv.length > 1 ? argv[1] : "10085";
			 JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
			 Map<String, Object> envMap = new HashMap<String, Object>();
			 // The user name and password are given twice: as the jmx.remote.credentials array for
			 // the JMX connector, and as the JNDI security principal and credentials.
			 envMap.put ("jmx.remote.credentials",new String[]{"<USERNAME>" , "<PASSWORD>"});
			 envMap.put ("java.naming.security.principal","<USERNAME>");
			 envMap.put ("java.naming.security.credentials","<PASSWORD>");
			 
			 JMXConnector jmxc = JMXConnectorFactory.connect(url, envMap);
			 MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
			 System.out.println("ok");
			 System.out.println("--------------------------------------------------");
			 System.out.println("mbsc.getDomains().length = " + mbsc.getDomains().length);
			 for (int i = 0; i < mbsc.getDomains().length; i++) 
			 {
				 System.out.println("mbsc.getDomains()[" + i + "]"+ mbsc.getDomains()[i]);
			 }
			 System.out.println("--------------------------------------------------");
			 // Following 얻고자 하는 정보를 드메인이름, 객체의 유형, 객체의 속성이름을 입력하면 값을 확인할 수 있다.
			 
			 // JMX value name type 확인
			 ObjectName stdMBeanName = new ObjectName("java.lang:type=OperatingSystem");
			 // These read the standard java.lang OperatingSystem platform MBean of the remote JVM,
			 // which exists independently of the X-Push MBeans queried below.
			 System.out.println("System Arch = " + mbsc.getAttribute(stdMBeanName, "Arch"));
			 System.out.println("Number of Processors = "+ mbsc.getAttribute(stdMBeanName, "AvailableProcessors"));
			 System.out.println("OS Name = " + mbsc.getAttribute(stdMBeanName, "Name"));
			 System.out.println("OS Version = " + mbsc.getAttribute(stdMBeanName, "Version"));
			 System.out.println("--------------------------------------------------");
			
			 // X-Push JMX value name type 확인
			 while(true ) 
			 {
				 // Sleeping first puts a one-second pause before each read, including the first.
				 Thread.sleep(1000);
				 ObjectName repositoryMBeanName = new ObjectName("X-PUSH:name=RepositoryService");
				 // If no MBean named X-PUSH:name=RepositoryService is registered, getAttribute
				 // throws InstanceNotFoundException and the program ends through its handler.
				 System.out.println("InsertMsgQueueSize = "+ mbsc.getAttribute(repositoryMBeanName, "InsertMsgQueueSize"));
			 }
		 }
		 catch (IOException e) 
		 {
			// Every handler only prints the stack trace, after which main returns.
			e.printStackTrace();
		 } 
		 catch (MalformedObjectNameException e) 
		 {
			e.printStackTrace();
		 } 
		 catch (AttributeNotFoundException e) 
		 {
			e.printStackTrace();
		 } 
		 catch (InstanceNotFoundException e) 
		 {
			e.printStackTrace();
		 } 
		 catch (MBeanException e) 
		 {
			e.printStackTrace();
		 } 
		 catch (ReflectionException e) 
		 {
			e.printStackTrace();
		 } 
		 catch (InterruptedException e) 
		 {
			e.printStackTrace();
		 }
	}
}
