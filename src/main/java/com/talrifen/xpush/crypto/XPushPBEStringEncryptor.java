/*
 * Encrypts and decrypts strings with jasypt password-based encryption using a BouncyCastle AES
 * algorithm, and turns jasypt's exceptions into this package's own runtime exceptions. The
 * password is kept in a field. The two-argument methods store it and then delegate to the
 * one-argument forms, so it stays in effect for later calls until it is changed.
 */
package com.talrifen.xpush.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionInitializationException;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

public class XPushPBEStringEncryptor implements UserInfoEncryptor {

	private static final String PBEWITHSHA256AND256BITAES_CBC_BC = "PBEWITHSHA256AND256BITAES-CBC-BC"; //BC 제공
	private static final String JCE_LIMITATION_ERROR_MESSAGE = "Encryption raised an exception. A possible cause is you are using strong encryption algorithms and you have not installed the Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in this Java Virtual Machine";
	private static final String PASSWORD_NOT_SET_ERROR_MESSAGE = "Password not set for Password Based Encryptor";

	private StandardPBEStringEncryptor encryptor;	
	private String password;

	public XPushPBEStringEncryptor() {
		// The algorithm name below is resolved through the BouncyCastle provider, so the provider
		// is registered here. Security.addProvider does nothing when the provider is already
		// installed.
		Security.addProvider(new BouncyCastleProvider());
	}
	
    @Override
	public String encrypt(String plain, String password) {
		setPassword(password);
		return encrypt(plain);
	}
    
	@Override
    public String encrypt(String plain) {

    	// A new jasypt encryptor on each call picks up the current password every time.
    	encryptor = new StandardPBEStringEncryptor();
		String encrypted = null;
		
		try {
			
			// Checked before jasypt is touched, so a missing password always surfaces as
			// NoPasswordException.
			if (password == null) {
				throw new NoPasswordException(PASSWORD_NOT_SET_ERROR_MESSAGE);
			}
			
			encryptor.setPassword(password);
			encryptor.setAlgorithm(PBEWITHSHA256AND256BITAES_CBC_BC);
			
			encrypted = encryptor.encrypt(plain);
		}
		catch (EncryptionOperationNotPossibleException e) {
			String errorMsg = e.getMessage();
			// Only the JCE policy message is passed through. Any other cause gets a generic
			// message, with the original exception still attached as the cause.
			if(JCE_LIMITATION_ERROR_MESSAGE.equals(errorMsg)) {
				throw new EncryptionOperationFailedException(e.getMessage(), e);
			}
			
			throw new EncryptionOperationFailedException(
			    "Encryption operation failed, ommitting any further information "+
			    "about the cause for security reasons.", 
			    e);
		} 
		catch (EncryptionInitializationException e) {
			String errorMsg = e.getMessage();
			// Maps jasypt's own no-password error to the same exception as the null check above.
			if(PASSWORD_NOT_SET_ERROR_MESSAGE.equals(errorMsg)) {
				throw new NoPasswordException(PASSWORD_NOT_SET_ERROR_MESSAGE);
			}
			
			throw new EncryptionInitializationFailedException(errorMsg, e);
		}
		catch (NoPasswordException e) {
			// Rethrown unchanged; without this clause the Throwable catch below would wrap it in
			// an EncryptionOperationFailedException.
			throw e;
		} 
		catch (Throwable t) {
			throw new EncryptionOperationFailedException(
			    "Encryption operation failed, ommitting any further information "+
			    "about the cause for security reasons.", 
			    t);
		}
		
		return encrypted;	
	}

    
	@Override
    public String decrypt(String encrypted, String password) {
		setPassword(password);
		return decrypt(encrypted);
	}
	
	@Override
    public String decrypt(String encrypted) {
		
		// Unlike in encrypt, the encryptor here is local. A wrong password or damaged input ends
		// in the generic decryption-failed message.
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		
		String decrypted = null;
		
		try {
			
			
			if (password == null) {
				throw new NoPasswordException(PASSWORD_NOT_SET_ERROR_MESSAGE);
			}
			
			encryptor.setPassword(password);
			encryptor.setAlgorithm(PBEWITHSHA256AND256BITAES_CBC_BC);
			
			
			decrypted = encryptor.decrypt(encrypted);
		}
		catch (EncryptionOperationNotPossibleException e) {
			String errorMsg = e.getMessage();
			if(JCE_LIMITATION_ERROR_MESSAGE.equals(errorMsg)) {
				throw new EncryptionOperationFailedException(e.getMessage(), e);
			}
			
			throw new EncryptionOperationFailedException(
			    "Decryption operation failed, ommitting any further information "+
			    "about the cause for security reasons.", 
			    e);
		} 
		catch (EncryptionInitializationException e) {
			String errorMsg = e.getMessage();
			if(PASSWORD_NOT_SET_ERROR_MESSAGE.equals(errorMsg)) {
				throw new NoPasswordException(PASSWORD_NOT_SET_ERROR_MESSAGE);
			}
			
			throw new EncryptionInitializationFailedException(errorMsg, e);
		}
		catch (NoPasswordException e) {
			throw e;
		} 
		catch (Throwable t) {
			throw new EncryptionOperationFailedException(
			    "Decryption operation failed, ommitting any further information "+
			    "about the cause for security reasons.", 
			    t);
		}
		
		return decrypted;
		
	}

	@Override
	public String getPassword() {
		return password;
	}
	
	@Override
	public void setPassword(String password) {
		this.password = password;
	}
		
}
