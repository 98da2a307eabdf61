/*
 * Command-line helper that takes exactly two arguments, an SSL password and a key, and prints the
 * password encrypted with XPushPBEStringEncryptor under that key; any other argument count prints
 * the usage and exits.
 */
package com.talrifen.xpush.service.webPush;

import com.talrifen.xpush.crypto.XPushPBEStringEncryptor;

public class SSLEncryptor {

    public static void main(String[] args) {
        String encryptKey = null;
        String password = null;
        if (args.length == 0) {
            System.out.println("arguments: [ssl.password] [encrypt.key]");
            return;
        }else if (args.length == 1) {
            System.out.println("arguments: [ssl.password] [encrypt.key]");
            return;
        }else if (args.length == 2){
            // Order matters: the first argument is the text to encrypt, the second the key.
            password = args[0];
            encryptKey = args[1];
        }else {
            System.out.println("arguments: [ssl.password] [encrypt.key]");
            return;
        }

        XPushPBEStringEncryptor encryptor = new XPushPBEStringEncryptor();

        String encrypt = encryptor.encrypt(password, encryptKey);
        System.out.println("encrypt : " + encrypt);
    }
}
