package com.talrifen.xpush.loader.xstream.model.defaultlog;

/**
 * The debug level of the default log: &lt;debug output="true|false"/&gt;.
 */
public class DefaultLogDebug {

	private boolean output;

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}
}
