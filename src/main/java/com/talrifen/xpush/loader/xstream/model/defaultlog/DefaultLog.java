/*
 * Keeps an on/off output flag for each of five log levels, each held in its own level object that
 * is created eagerly. Every getter and setter therefore works without a null check, and each
 * accessor pair only forwards to that object's isOutput or setOutput.
 */
package com.talrifen.xpush.loader.xstream.model.defaultlog;

public class DefaultLog {
	
	/**
	 * This class never sets the flags itself, so their starting values come from the level
	 * classes.
	 */
	private DefaultLogDebug       debug       = new DefaultLogDebug();
	
	private DefaultLogInformation information = new DefaultLogInformation();
	
	private DefaultLogWarning     warning     = new DefaultLogWarning();
	
	private DefaultLogError       error       = new DefaultLogError();
	
	private DefaultLogFatal       fatal       = new DefaultLogFatal();

	public boolean isDebug() {
		return debug.isOutput();
	}

	public void setDebug(boolean isDebug) {
		debug.setOutput(isDebug);
	}

	public boolean isInformation() {
		return information.isOutput();
	}

	public void setInformation(boolean isInformation) {
		information.setOutput(isInformation);
	}

	public boolean isWarning() {
		return warning.isOutput();
	}

	public void setWarning(boolean isWarning) {
		warning.setOutput(isWarning);
	}

	public boolean isError() {
		return error.isOutput();
	}

	public void setError(boolean isError) {
		error.setOutput(isError);
	}

	public boolean isFatal() {
		return fatal.isOutput();
	}

	public void setFatal(boolean isFatal) {
		fatal.setOutput(isFatal);
	}
}
