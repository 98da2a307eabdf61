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
import javax.net.ssl.TrustManagerFactory;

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
	 * The JKS key store serves both as client key material and as trust store, so a server whose
	 * certificate (or its issuer) is in it is trusted. Security failures come as IOException.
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
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed to create the client SSLContext from " + keyStorePath, e);
		} finally {
			fis.close();
		}
	}
}
