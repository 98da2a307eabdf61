/*
 * Prepares certificate settings in a CertificatesInfo object for other code to read. startService
 * copies the configured path and password into it. When isEncrypted is set, it loads the password
 * encryptor class named in configuration, wraps it in a PasswordDecryptor and attaches that to the
 * info, then replaces the password with its decrypted form. Setters must be called before
 * startService for their values to take effect.
 */
package com.talrifen.xpush.service.certificate;

import com.talrifen.xpush.crypto.UserInfoEncryptor;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateService extends ServiceBase{
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private static final long serialVersionUID = -4181790640594573836L;
	
	@Override
	public void stopService() throws Exception {
		logger.info("Certificate service is stopped");
	}
	
	protected String path = null;
	protected String password = null;
	protected boolean isEncrypted = false;
	/**
	 * Holds the value last passed to setPassword. Unlike password, it is never overwritten with
	 * plaintext, so a second startService decrypts the original ciphertext again rather than the
	 * already decrypted text.
	 */
	private String configuredPassword = null;
	private CertificatesInfo certificatesInfo;
	
	private String certificatesPasswordEncryptorClassName;
	private UserInfoEncryptor certificatesPasswordEncryptor;
	
	@Override
	public void startService() throws Exception {
		
		//인증서 파라미터를 CertificateInfo에 넣자
		CertificatesInfo certificatesInfo = getCertificatesInfo();
		// The local variable refers to the same object as the field, which getCertificatesInfo
		// creates on first use.
		certificatesInfo.setPath(path);
		certificatesInfo.setPassword(password);
		
		if(isEncrypted) {
			UserInfoEncryptor certificatePasswordEncryptor = loadCertificatesPasswordEncryptor();
			setCertificatesPasswordEncryptor(certificatePasswordEncryptor);
			
			PasswordDecryptor passwordDecryptor = PasswordDecryptor.newInstance(certificatePasswordEncryptor);
			certificatesInfo.setPasswordDecryptor(passwordDecryptor);
			
			// Falls back to the password field when setPassword was never called.
			if(configuredPassword == null) {
				configuredPassword = password;
			}
			// For example, with setPassword(c) and isEncrypted true, getPassword returns c before
			// start and the decrypted text after it, while configuredPassword stays c.
			password = passwordDecryptor.decryptPassword(configuredPassword);
			certificatesInfo.setPassword(password);
		}
	}
	
	/**
	 * Loads through the context class loader and needs a public no-argument constructor. A null
	 * class name is rejected before any loading is tried.
	 */
	private UserInfoEncryptor loadCertificatesPasswordEncryptor() 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		if( certificatesPasswordEncryptorClassName == null ){
			throw new IllegalArgumentException(
					"CertificatesPasswordEncryptorClassName must be specified."
			);
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = loader.loadClass(certificatesPasswordEncryptorClassName);
		Object newInstance = clazz.newInstance();
		
		// Checked before the cast so a wrong class gets a message that names it, rather than a
		// bare ClassCastException.
		if( newInstance instanceof UserInfoEncryptor  == false ){
			throw new IllegalArgumentException(
					String.format("%s is not a sub-class of UserInfoEncryptor.", certificatesPasswordEncryptorClassName)
			);
		}
		
		return (UserInfoEncryptor)newInstance;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Sets both fields, so a password supplied between restarts becomes the value that the next
	 * start decrypts.
	 */
	public void setPassword(String password) {
		this.password = password;
		this.configuredPassword = password;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}
	
	public boolean getIsEncrypted() {
		return this.isEncrypted;
	}

	public String getCertificatesPasswordEncryptorClassName() {
		return certificatesPasswordEncryptorClassName;
	}

	public void setCertificatesPasswordEncryptorClassName(
			String certificatesPasswordEncryptorClassName) {
		this.certificatesPasswordEncryptorClassName = certificatesPasswordEncryptorClassName;
	}

	public UserInfoEncryptor getCertificatesPasswordEncryptor() {
		return certificatesPasswordEncryptor;
	}

	public void setCertificatesPasswordEncryptor(
			UserInfoEncryptor certificatesPasswordEncryptor) {
		this.certificatesPasswordEncryptor = certificatesPasswordEncryptor;
	}
	
	public CertificatesInfo getCertificatesInfo(){
		if( certificatesInfo == null ){
			certificatesInfo = new CertificatesInfo();
		}
		return certificatesInfo;
	}

	public void setCertificatesInfo(CertificatesInfo certificatesInfo) {
		this.certificatesInfo = certificatesInfo;
	}
}
