/*
 * Handles each SSH terminal session: it sets up line editing, prints a banner and then reads
 * command lines one at a time. Each line is split on whitespace. exit or quit closes the session.
 * agent builds a JSON settings object from its arguments and loads an agent jar into this same JVM
 * through the Attach API. Any other first word does nothing and the prompt comes back. After each
 * handled line, read calls itself again to prompt for the next one, so the loop ends only on close
 * or end of input.
 */
package com.talrifen.xpush.service.ssh;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrifen.xpush.service.connection.ConnectionInfo;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.connection.User;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import io.termd.core.readline.Function;
import io.termd.core.readline.Keymap;
import io.termd.core.readline.Readline;
import io.termd.core.tty.TtyConnection;
import io.termd.core.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shell implements Consumer<TtyConnection> {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Matches each run of non-whitespace, so repeated spaces or tabs never yield empty tokens.
     */
    private static final Pattern splitter = Pattern.compile("\\S+");
    /**
     * Null when the no-argument constructor is used.
     */
    ConnectionManagerService connectionManagerService;
    
    public Shell(){
    	
    }
    
    public Shell(ConnectionManagerService connectionManagerService){  
    	this.connectionManagerService = connectionManagerService;
    }

    @Override
    public void accept(TtyConnection conn) {
        // Loads the inputrc resource from Keymap's own package to build the key bindings.
        InputStream inputrc = Keymap.class.getResourceAsStream("inputrc");
        Keymap keymap = new Keymap(inputrc);
        Readline readline = new Readline(keymap);
        // Adds every readline Function found as a service through the context class loader, so
        // editing actions named in the keymap can run.
        for (Function function : Helper.loadServices(Thread.currentThread().getContextClassLoader(), Function.class)) {
            readline.addFunction(function);
        }
        conn.write("X-PUSH Monitor SecureShell \n");
        read(conn, readline);
    }

    public void read(TtyConnection conn, Readline readline) {
	    	readline.readline(conn, "$ ", line -> {
	        // A null line means the input ended; the session is closed and no new prompt is
	        // issued.
	        if (line == null) {
	            conn.write("logout\n").close();
	        
	        } else {
	
	        	// the raw line may contain the monitor password, so it is not logged
	        	logger.debug("[Shell] cmd received");
	            Matcher matcher = splitter.matcher(line);
	            // A blank line has no token, so no command runs and the prompt is shown again.
	            if (matcher.find()) {
	                String cmd = matcher.group();
	                List<String> args = new ArrayList<>();
	                while (matcher.find()) {
	                    args.add(matcher.group());
	                }
	
	                // Only the argument count is logged, because an agent line carries the monitor
	                // password.
	                logger.debug("[Shell] cmd:" + cmd + ", args.size():" + args.size());
	                // Returns without calling read again, so the closed connection is not
	                // prompted.
	                if (cmd.equals("exit") || cmd.equals("quit")) {
	                    conn.close();
	                    return;
	                } else if(cmd.equals("agent")) {
	                	try {
	                		doAgent(conn, readline, args);
	                	} catch (NumberFormatException e) {
	                		conn.write("agent command argument check\n");
	                	}
	                }
	                
	            }
	            // Sets up the prompt for the next line; every path except exit, quit and end of
	            // input reaches this call.
	            read(conn, readline);
	        }
	    	});
    }

	  /**
	   * Joins every line of a UTF-8 file with the line breaks dropped, so a file holding a and b
	   * on two lines yields ab. On a missing or unreadable file it prints the error and returns
	   * what it read so far, which is the empty string if nothing was read.
	   */
	  public static String readFile(String path) {
	    	String totalLine = "";
	    	String line;

	    	try {
				File file = new File(path);
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				while((line = br.readLine()) != null){
					totalLine += line;
				}
				br.close();

			} catch (FileNotFoundException e) {
				System.out.println(path + " 에 파일이 존재하지 않습니다.");
    			e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
	    	
	    	return totalLine;
	    }
	    
	    /**
	     * Replaces the whole file at path with json, using the platform default charset; an
	     * IOException goes to the caller.
	     */
	    public static void writeFile(String path, String json) throws IOException{
	    	System.out.println("path:"+ path);
	    	File file  = new File(path);
	    	FileWriter fw = new FileWriter(file);
	    	fw.write(json);
	    	fw.close();
	    }
	    
	/**
	 * Appends one space-separated row: project ID, user ID, key, id, the connection's IP info and
	 * the server socket host, then a newline.
	 */
	public void screenWrite(StringBuffer consoleResult, User user, ConnectionInfo conInfo, String key, String id) {
		consoleResult.append(user.getProjectID()+" ");
		consoleResult.append(user.getUserID()+" ");
		consoleResult.append(key+" ");
		consoleResult.append(id+" ");
		consoleResult.append(conInfo.getIpInfo()+" ");
		consoleResult.append(conInfo.getServerInetSocketAddress().getHostString() +"\n");
	}
	
	/**
	 * Checks the subcommand and the argument count, packs the eight values into a map, serialises
	 * it to JSON and loads the agent with it, then writes OK or NG to the terminal.
	 */
	public void doAgent(TtyConnection conn, Readline readline, List<String> args){
		
		logger.info("[Shell] cmd:agent, args.size():" + args.size());
		// With no arguments, only the usage text is written.
		if(args.size() == 0){
			conn.write("agent command argument check\n"); 
			conn.write("agent [start|stop] [IP] [PORT] [Monitor ID] [Monitor Passwrod] [Server Name] [intervalTime] [Retry Count] [Retry Interval Time]\n");
			return;
		}
		
		String startStop = args.get(0);
		
		
		if(startStop.equals("start")){
			// Exactly nine tokens are needed: the subcommand plus eight values, e.g. agent start
			// host 9000 id pw srv 5 3 10.
			if(args.size() != 9){
				conn.write("agent command argument check\n"); 
				conn.write("agent [start|stop] [IP] [PORT] [Monitor ID] [Monitor Passwrod] [Server Name] [intervalTime] [Retry Count] [Retry Interval Time]\n");
				return;
			}
			String monitorServerIP = args.get(1);
			String monitorServerPort = args.get(2);
			String monitorID = args.get(3);
			String monitorPassword = args.get(4);
			String xpushServerName = args.get(5);
			String intervalTime = args.get(6);
			String retryConnectCount = args.get(7);
			String retryConnectInterval = args.get(8);
			
			String jvm = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime name usually has the form pid@hostname, so the text before '@' is this
			// process's id, which is what attach needs.
			String pid = jvm.substring(0, jvm.indexOf('@'));
			
			// The jar path is built from the xpush.home system property plus conf and the jar
			// name, using the platform separator.
			String jarPath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") +"XPushAgent.jar";
			String monitorJson = System.getProperty("user.dir") + "\\conf\\monitor_conf.json";
			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Action", startStop);
			map.put("MonitorServerIP", monitorServerIP);
			// A non-numeric value throws here, before anything is loaded; read catches it and
			// writes the hint.
			map.put("MonitorServerPort", Integer.parseInt(monitorServerPort));
			map.put("MonitorID", monitorID);
			map.put("MonitorPassword", monitorPassword);
			map.put("XPushServerName", xpushServerName);
			map.put("IntervalTime", Integer.parseInt(intervalTime));
			map.put("RetryConnectCount", Integer.parseInt(retryConnectCount));
			map.put("RetryConnectInterval", Integer.parseInt(retryConnectInterval));
			
	        String json = null;
			try {
				// The pretty-printed JSON object becomes the agent's option string; HashMap gives
				// the keys no fixed order.
				json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
			} catch (JsonProcessingException jsonException1) {
				// If serialisation fails, json stays null and loadAgent still runs with it.
				jsonException1.printStackTrace();
			}
			
			logger.info("[Shell] agent load : [start]");
			conn.write(loadAgent(pid, jarPath, json) ? "agent start OK\n" : "agent start NG\n");
			
		} else if(startStop.equals("stop")){
			// stop takes the same nine tokens as start; in the JSON, only the Action value
			// differs.
			if(args.size() != 9){
				conn.write("agent command argument check\n"); 
				conn.write("agent [start|stop] [IP] [PORT] [Monitor ID] [Monitor Passwrod] [Server Name] [intervalTime] [Retry Count] [Retry Interval Time]\n");
				return;
			}
			String monitorServerIP = args.get(1);
			String monitorServerPort = args.get(2);
			String monitorID = args.get(3);
			String monitorPassword = args.get(4);
			String xpushServerName = args.get(5);
			String intervalTime = args.get(6);	
			String retryConnectCount = args.get(7);	
			String retryConnectInterval = args.get(8);	
			
			String jvm = ManagementFactory.getRuntimeMXBean().getName();
			String pid = jvm.substring(0, jvm.indexOf('@'));
			
			String jarPath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" +System.getProperty("file.separator") + "XPushAgent.jar";
			String monitorJson = System.getProperty("user.dir") + "\\conf\\monitor_conf.json";
			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Action", startStop);
			map.put("MonitorServerIP", monitorServerIP);
			map.put("MonitorServerPort", Integer.parseInt(monitorServerPort));
			map.put("MonitorID", monitorID);
			map.put("MonitorPassword", monitorPassword);
			// Putting MonitorServerPort again overwrites the key with the same value, so the map
			// still has nine entries.
			map.put("MonitorServerPort", Integer.parseInt(monitorServerPort));
			map.put("XPushServerName", xpushServerName);
			map.put("IntervalTime", Integer.parseInt(intervalTime));
			map.put("RetryConnectCount", Integer.parseInt(retryConnectCount));
			map.put("RetryConnectInterval", Integer.parseInt(retryConnectInterval));
			
	        String json = null;
			try {
				json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
			} catch (JsonProcessingException jsonException2) {
				jsonException2.printStackTrace();
			}
			
			// Unlike start, the log line here is written only when loading succeeded.
			boolean loaded = loadAgent(pid, jarPath, json);
			if (loaded) {
				logger.info("[Shell] agent load : [stop]");
			}
			conn.write(loaded ? "agent stop OK\n" : "agent stop NG\n");
		}else{
			// Any other subcommand gets only NG, with no usage text.
			conn.write("NG\n");
		}
		
	}

	/**
	 * Attaches to this same JVM, so the agent jar runs inside the running server, loads the jar
	 * with the JSON argument and detaches again; true when the agent loaded.
	 */
	private boolean loadAgent(String pid, String jarPath, String json) {
		VirtualMachine vm = null;
		try {
			vm = VirtualMachine.attach(pid);
		} catch (AttachNotSupportedException attachException) {
			attachException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		// Attach errors are only printed, so a null vm returns false without any load attempt.
		if (vm == null) {
			return false;
		}
		try {
			// The Attach API hands json to the agent's agentmain method as its argument string.
			vm.loadAgent(jarPath, json);
			return true;
		} catch (AgentLoadException e) {
			e.printStackTrace();
		} catch (AgentInitializationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block detaches after both success and failure, once the return value is
			// already fixed.
			try {
				vm.detach();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when loading the agent threw one of the caught exceptions.
		return false;
	}
}
