/*
 * Encrypts a placeholder password with a key and prints the result, then decrypts it with the same
 * key and prints the recovered text.
 */
import com.talrifen.xpush.crypto.XPushPBEStringEncryptor;

public class EncryptorSample {
	
	public static void main(String argv[]) {
		XPushPBEStringEncryptor encryptor = new XPushPBEStringEncryptor();
		String encrypt = encryptor.encrypt("<PASSWORD>", "<ENCRYPTION_KEY>");
		System.out.println("encrypt : " + encrypt);
		String decrypt = encryptor.decrypt(encrypt, "<ENCRYPTION_KEY>");
		System.out.println("decrypt : " + decrypt);
	}
}
