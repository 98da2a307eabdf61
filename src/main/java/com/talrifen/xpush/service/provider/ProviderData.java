/*
 * Serializable record of a provider's IP address, port and a count.
 */
package com.talrifen.xpush.service.provider;

import java.io.Serializable;

public class ProviderData implements Serializable {

	public String ip;
	public int	  port;
	public long	  provideringCount;
}
