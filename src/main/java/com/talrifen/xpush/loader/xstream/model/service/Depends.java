package com.talrifen.xpush.loader.xstream.model.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency: the name of another service as text, or a nested service.
 */
public class Depends {

	private String value;

	private List<Service> serviceList = new ArrayList<Service>();

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<Service> getServiceList() {
		return serviceList;
	}
}
