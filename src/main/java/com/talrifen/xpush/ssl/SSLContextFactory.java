package com.talrifen.xpush.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Client-side TLS contexts for XPushClient.
 */
public class SSLContextFactory {

	/**
	 * No client key; the server certificate is checked against the JVM default trust store
	 * (javax.net.ssl.trustStore).
	 */
	public SSLContext createClientSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		return context;
	}

	/**
	 * Client key material from the JKS key store; the server certificate is checked against the
	 * JVM default trust store, as above. Security failures come as IOException.
	 */
	public SSLContext createClientSSLContext(String keyStorePath, String password) throws IOException {
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if (algorithm == null) {
			algorithm = "SunX509";
		}
		char[] passwordChars = password.toCharArray();

		FileInputStream fis = new FileInputStream(keyStorePath);
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(fis, passwordChars);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(keyStore, passwordChars);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed to create the client SSLContext from " + keyStorePath, e);
		} finally {
			fis.close();
		}
	}
}
