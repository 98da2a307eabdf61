package com.talrifen.xpush.loader.xstream.model.defaultlog;

/**
 * The information level of the default log: &lt;information output="true|false"/&gt;.
 */
public class DefaultLogInformation {

	private boolean output;

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}
}
