package com.talrifen.xpush.service.certificate;

/**
 * Key store path and password for the TLS listeners and clients. CertificateService stores the
 * decrypted password here when the configured one is encrypted.
 */
public class CertificatesInfo {

	private String path;
	private String password;
	private PasswordDecryptor passwordDecryptor;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPasswordDecryptor(PasswordDecryptor passwordDecryptor) {
		this.passwordDecryptor = passwordDecryptor;
	}
}
