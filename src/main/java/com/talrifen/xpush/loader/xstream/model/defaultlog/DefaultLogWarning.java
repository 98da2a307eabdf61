package com.talrifen.xpush.loader.xstream.model.defaultlog;

/**
 * The warning level of the default log: &lt;warning output="true|false"/&gt;.
 */
public class DefaultLogWarning {

	private boolean output;

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}
}
