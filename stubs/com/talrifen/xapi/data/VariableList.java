// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters of a PlatformData by name, in insertion order; a later add replaces the value. */
public class VariableList {
	final Map<String, String> values = new LinkedHashMap<>();

	public void add(Variable variable) {
		values.put(variable.name, variable.value);
	}

	/** The value, or null when the parameter is absent. */
	public String getString(String name) {
		return values.get(name);
	}
}
