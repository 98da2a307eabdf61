/*
 * Holds a single useOfTrigger switch, true unless set otherwise.
 */
package com.talrifen.xpush.service.repository;

public class RepositoryPolicy {
	private boolean useOfTrigger = true;
	
	public boolean isUseOfTrigger() {
		return useOfTrigger;
	}
	public void setUseOfTrigger(boolean useOfTrigger) {
		this.useOfTrigger = useOfTrigger;
	}
}
