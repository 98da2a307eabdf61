// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.data;

/** A named parameter; the value may be null. */
public class Variable {
	final String name;
	final String value;

	private Variable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static Variable createVariable(String name, String value) {
		return new Variable(name, value);
	}
}
