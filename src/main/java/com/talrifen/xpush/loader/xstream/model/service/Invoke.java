package com.talrifen.xpush.loader.xstream.model.service;

import com.talrifen.xpush.loader.xstream.model.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * A method call on an object: the method name and its arguments in order.
 */
public class Invoke extends Common {

	private List<Argument> argumentList = new ArrayList<Argument>();

	public List<Argument> getArgumentList() {
		return argumentList;
	}
}
