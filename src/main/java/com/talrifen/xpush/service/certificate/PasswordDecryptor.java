/*
 * Decrypts a configured password with a supplied UserInfoEncryptor. The key comes from the
 * encrypt.key system property, or from a built-in default when that property is missing or empty.
 * Instances are created only through newInstance and keep the encryptor passed to it.
 */
package com.talrifen.xpush.service.certificate;

import com.talrifen.xpush.crypto.EncryptionOperationFailedException;
import com.talrifen.xpush.crypto.NoPasswordException;
import com.talrifen.xpush.crypto.UserInfoEncryptor;

import org.jasypt.exceptions.EncryptionInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PasswordDecryptor {
	private final static Logger logger = LoggerFactory.getLogger(PasswordDecryptor.class);

	private UserInfoEncryptor encryptor;

	private PasswordDecryptor(UserInfoEncryptor certificatePasswordEncryptor) {
		this.encryptor = certificatePasswordEncryptor;
	}
	
	public static PasswordDecryptor newInstance(UserInfoEncryptor certificatePasswordEncryptor) {
		return new PasswordDecryptor(certificatePasswordEncryptor);
	}
	
	public String decryptPassword(String password){
		// The property is read again on each call, and setting the key changes the state of the
		// encryptor instance that was passed in.
		String key = System.getProperty("encrypt.key");
		if(key == null || key.isEmpty()){
			key = "<DEFAULT_ENCRYPT_KEY>";
		}
		encryptor.setPassword(key);
		
		String decryptedPassword = null;
		// Every failure is logged and rethrown as an unchecked exception, so the caller never gets null for a failed decryption.
		try{
			decryptedPassword = encryptor.decrypt(password);
		}catch(EncryptionOperationFailedException e){
			logger.error(e.getMessage());
			throw new IllegalStateException("Password decryption failed.", e);
		}catch(EncryptionInitializationException e){
			logger.error(e.getMessage());
			throw new IllegalStateException("Password decryption failed.", e);
		}catch(NoPasswordException e){
			logger.error(e.getMessage());
			throw new IllegalStateException("Password decryption failed.", e);
		}catch(Throwable t){
			logger.error("An unexpected error has occurred.");
			t.printStackTrace();
			throw new IllegalStateException("Password decryption failed.", t);
		}
		return decryptedPassword;
	}
}
