/*
 * Command-line tool that encrypts a value under a key with XPushPBEStringEncryptor and prints the
 * result after 'encrypt : '.
 */
package com.talrifen.xpush.service.monitor;

import com.talrifen.xpush.crypto.XPushPBEStringEncryptor;

public class PropertyEncryptor
{
	public static void main(String[] args) {
		String encryptKey = null;
		String password = null;
        // Any count but two prints a message and encrypts nothing.
        if(args.length == 0)
		{
        	System.out.println("arguments: [value] [key]");
			return;
		}
        else if(args.length == 1)
		{
			System.out.println("arguments: [value] [key]");
			return;
		}
		else if(args.length == 2)
		{
			// This follows the usage text's order: the first argument is the value to encrypt and
			// the second is the key, and encrypt takes them in that order.
			password = args[0];
			encryptKey = args[1];
		}
		else
		{
			System.out.println("error : arguments count : " + args.length);
			return;
		}

		XPushPBEStringEncryptor encryptor = new  XPushPBEStringEncryptor();

		String encrypt = encryptor.encrypt(password, encryptKey);
		System.out.println("encrypt : " + encrypt);
    }
}
