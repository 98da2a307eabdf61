/*
 * Adds a list of services to what Common provides; the list starts empty, is never replaced, and
 * getServiceList returns the live list that Server.addService appends to.
 */
package com.talrifen.xpush.loader.xstream.model.manager;

import com.talrifen.xpush.loader.xstream.model.Common;
import com.talrifen.xpush.loader.xstream.model.service.Service;

import java.util.ArrayList;
import java.util.List;

public class Manager extends Common {
	
	private List<Service> serviceList = new ArrayList<Service>();

	public List<Service> getServiceList() {
		return serviceList;
	}
}
