package com.talrifen.xpush.service.monitor;

import com.talrifen.xpush.crypto.XPushPBEStringEncryptor;

/**
 * Command-line helper that prints the encrypted form of a value to standard output.
 */
public class PropertyEncryptor
{
	public static void main(String[] args) {
		String encryptKey = null;
		String password = null;
        // Zero arguments or more than two print a message and encrypt nothing.
        if(args.length == 0)
		{
        	System.out.println("arguments: [value] or [value] [key]");
			return;
		}
        else if(args.length == 1)
		{
			password = args[0];
			// With one argument, the built-in default key is used.
			encryptKey = "<ENCRYPTION_KEY>";
		}
		else if(args.length == 2)
		{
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
