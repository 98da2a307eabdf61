package com.talrifen.xpush.loader.xstream.model.service;

/**
 * A reference to another service by name.
 */
public class ServiceRef {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
