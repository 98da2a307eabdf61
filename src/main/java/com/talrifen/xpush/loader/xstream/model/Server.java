/*
 * Holds a server configuration as one DefaultLog and one Manager, both created with the object and
 * never replaced, so the getters never return null. The setDefaultLogFor* methods, setManagerName
 * and addService only forward to those two objects.
 */
package com.talrifen.xpush.loader.xstream.model;

import com.talrifen.xpush.loader.xstream.model.defaultlog.DefaultLog;
import com.talrifen.xpush.loader.xstream.model.manager.Manager;
import com.talrifen.xpush.loader.xstream.model.service.Service;

public class Server {
	
	private DefaultLog defaultLog = new DefaultLog();
	
	private Manager     manager   = new Manager();

	public DefaultLog getDefaultLog() {
		return defaultLog;
	}

	public Manager getManager() {
		return manager;
	}

	public void setDefaultLogForDebug(boolean isDebug) {
		defaultLog.setDebug(isDebug);
	}

	public void setDefaultLogForInformation(boolean isInfo) {
		defaultLog.setInformation(isInfo);
	}
	
	public void setDefaultLogForWarning(boolean isWarning) {
		defaultLog.setWarning(isWarning);
	}
	
	public void setDefaultLogForError(boolean isError) {
		defaultLog.setError(isError);
	}

	public void setDefaultLogForFatal(boolean isFatal) {
		defaultLog.setFatal(isFatal);
	}

	public void setManagerName(String name) {
		manager.setName(name);
	}

	/**
	 * Appends to the manager's live service list; nothing here checks for a null or repeated
	 * service.
	 */
	public void addService(Service service) {
		manager.getServiceList().add(service);
	}
}
