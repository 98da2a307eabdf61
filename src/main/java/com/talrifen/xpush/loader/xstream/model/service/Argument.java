package com.talrifen.xpush.loader.xstream.model.service;

import java.util.ArrayList;
import java.util.List;

/**
 * One argument of an invoke: its type and a text value or a nested object.
 */
public class Argument {

	private String type;

	private String value;

	private List<Object> objectList = new ArrayList<Object>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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
}
