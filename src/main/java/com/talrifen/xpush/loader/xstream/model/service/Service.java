package com.talrifen.xpush.loader.xstream.model.service;

import com.talrifen.xpush.loader.xstream.model.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * A service definition: name, implementing class (code), instance mode, management flag, its
 * attributes and depends. The lists are live; callers add to them.
 */
public class Service extends Common {

	private String code;

	private String instance;

	private boolean management;

	private List<Attribute> attributeList = new ArrayList<Attribute>();

	private List<Depends> dependsList = new ArrayList<Depends>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public boolean isManagement() {
		return management;
	}

	public void setManagement(boolean management) {
		this.management = management;
	}

	public List<Attribute> getAttributeList() {
		return attributeList;
	}

	public List<Depends> getDependsList() {
		return dependsList;
	}
}
