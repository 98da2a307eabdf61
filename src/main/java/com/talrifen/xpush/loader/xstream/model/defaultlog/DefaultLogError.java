package com.talrifen.xpush.loader.xstream.model.defaultlog;

/**
 * The error level of the default log: &lt;error output="true|false"/&gt;.
 */
public class DefaultLogError {

	private boolean output;

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}
}
