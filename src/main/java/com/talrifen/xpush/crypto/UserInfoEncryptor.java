/*
 * Contract for encrypting and decrypting strings with a password, either passed with each call or
 * stored through setPassword.
 */
package com.talrifen.xpush.crypto;

public interface UserInfoEncryptor {
	
	String DEFAULT_ENCRYPT_KEY  = "<DEFAULT_ENCRYPT_KEY>";
	public String encrypt(String plain, String password);
	public String encrypt(String plain);
	public String decrypt(String encrypted, String password);
	public String decrypt(String encrypted);
	
	public String getPassword();
	public void setPassword(String password);
}
