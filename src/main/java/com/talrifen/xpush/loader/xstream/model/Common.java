package com.talrifen.xpush.loader.xstream.model;

/**
 * Base of the model elements that carry a name attribute.
 */
public class Common {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
