package com.talrifen.xpush.loader.xstream.model.service;

import java.util.ArrayList;
import java.util.List;

/**
 * An object built from a class name (code), with attributes set and methods invoked on it. Its
 * name shadows java.lang.Object inside this package.
 */
public class Object {

	private String code;

	private List<Attribute> attributeList = new ArrayList<Attribute>();

	private List<Invoke> invokeList = new ArrayList<Invoke>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<Attribute> getAttributeList() {
		return attributeList;
	}

	public List<Invoke> getInvokeList() {
		return invokeList;
	}
}
