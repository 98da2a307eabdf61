package com.talrifen.xpush.loader.xstream.model.defaultlog;

/**
 * The fatal level of the default log: &lt;fatal output="true|false"/&gt;.
 */
public class DefaultLogFatal {

	private boolean output;

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}
}
