package com.talrifen.xpush.ssl;

import com.talrifen.xpush.service.certificate.CertificatesInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Server-side TLS engines for the Netty listeners.
 */
public class SSLEngineFactory {

	/**
	 * A new server-mode engine whose key comes from the JKS key store at info's path. The same
	 * password unlocks the store and its key.
	 */
	public static SSLEngine createSSLEngine(CertificatesInfo info) throws GeneralSecurityException, IOException {
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if (algorithm == null) {
			algorithm = "SunX509";
		}
		char[] password = info.getPassword().toCharArray();

		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream fis = new FileInputStream(info.getPath());
		try {
			keyStore.load(fis, password);
		} finally {
			fis.close();
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
		kmf.init(keyStore, password);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		SSLEngine engine = context.createSSLEngine();
		engine.setUseClientMode(false);
		return engine;
	}
}
