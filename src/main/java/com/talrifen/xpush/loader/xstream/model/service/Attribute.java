package com.talrifen.xpush.loader.xstream.model.service;

import com.talrifen.xpush.loader.xstream.model.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * A named attribute: a text value and/or nested objects and service references.
 */
public class Attribute extends Common {

	private String value;

	private List<Object> objectList = new ArrayList<Object>();

	private List<ServiceRef> serviceRefList = new ArrayList<ServiceRef>();

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Object here is the model class of this package, not java.lang.Object.
	 */
	public List<Object> getObjectList() {
		return objectList;
	}

	public List<ServiceRef> getServiceRefList() {
		return serviceRefList;
	}
}
