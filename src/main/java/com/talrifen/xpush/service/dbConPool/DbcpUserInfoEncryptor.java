/*
 * Command-line tool that rewrites the XPush configuration file, replacing the plain username and
 * password of the DbcpService block with encrypted text and setting its isEncrypted property to
 * true. main reads the encryptor class name from the same file, instantiates that class, and
 * passes it with the key from the command line to encryptUserInfo. encryptUserInfo reads the file
 * line by line and buffers the lines of the DbcpService block. replaceIdPw rewrites that block as
 * XML, and the whole result is written to the target.
 */
package com.talrifen.xpush.service.dbConPool;

import com.talrifen.xpush.crypto.UserInfoEncryptor;
import com.talrifen.xpush.xml.XPushXmlDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class DbcpUserInfoEncryptor {

	// <service name="DbcpService" class="com.talrifen.xpush.service.dbConPool.DBCPService">

	private static final String DBCP_SERVICE_OPENING_TAG = "<service name=\"DbcpService\"";
	private static final String DBCP_SERVICE_CLOSING_TAG = "</service>";
	private static final String NEW_LINE = "\n";

	private String password;
	private UserInfoEncryptor encryptor;

	public void encryptUserInfo(String configXml) throws IOException {
		encryptUserInfo(new File(configXml));
	}

	public void encryptUserInfo(String configXml, String target) throws IOException {
		encryptUserInfo(new File(configXml), new File(target));
	}

	public void encryptUserInfo(File target) throws IOException {
		encryptUserInfo(target, target);
	}

	/**
	 * The whole output is built in memory and the reader closed before the target is opened for
	 * writing, so source and target can be the same file, as in the one-argument overloads. Every
	 * line is rejoined with "\n" whatever its original ending.
	 */
	public void encryptUserInfo(File source, File target) throws IOException {
		FileReader fileReader = new FileReader(source);
		BufferedReader reader = new BufferedReader(fileReader);
		StringBuilder configBuilder = new StringBuilder();
		StringBuilder strDbcpService = new StringBuilder();

		boolean isInDbcpService = false;
		while (reader.ready()) {
			final String readLine = reader.readLine();

			// <service name="DbcpService"
			if (readLine.contains(DBCP_SERVICE_OPENING_TAG)) {
				configBuilder.append(readLine).append(NEW_LINE);
				isInDbcpService = true;
			}

			if (isInDbcpService) {
				strDbcpService.append(readLine).append(NEW_LINE);
			} else {
				configBuilder.append(readLine).append(NEW_LINE);
			}

			// </service>
			if (isInDbcpService && readLine.contains(DBCP_SERVICE_CLOSING_TAG)) {
				isInDbcpService = false;

				final String changed = replaceIdPw(strDbcpService.toString());

				// the opening line is already in configBuilder, so skip it
				final int indexOf = changed.indexOf(NEW_LINE);
				final String substring = changed.substring(indexOf + 1);

				configBuilder.append(substring).append(NEW_LINE);
			}
		}

		String configXml = configBuilder.toString();

		reader.close();
		fileReader.close();

		FileWriter fileWriter = new FileWriter(target);
		BufferedWriter writer = new BufferedWriter(fileWriter);
		writer.write(configXml, 0, configXml.length());
		writer.flush();
		writer.close();
		fileWriter.close();
	}

	/**
	 * A block whose isEncrypted is already true is returned unchanged, as DBCPService decrypts
	 * only once. If parsing fails, the block is returned unchanged too, keeping the plain values
	 * and the old isEncrypted.
	 */
	private String replaceIdPw(String dbcpService) {
		try {
			XPushXmlDocument xmlDoc = XPushXmlDocument.build(new StringReader(dbcpService));
			// Values are encrypted only when isEncrypted reads false; parseBoolean treats any text
			// other than "true" (ignoring case) as false.
			if (Boolean.parseBoolean(xmlDoc.retrieveElementByAttribute("name", "isEncrypted").getText().trim())) {
				return dbcpService;
			}

			// username 변경
			Element elementUsername = xmlDoc.retrieveElementByAttribute("name", "username");
			final String username = elementUsername.getText();
			UserInfoEncryptor encryptor = getEncryptor();
			// getPassword holds the encryption key, not the database password.
			String key = getPassword();
			String encrypted = encryptor.encrypt(username, key);
			elementUsername.setText(encrypted);

			// password 변경
			Element elementPassword = xmlDoc.retrieveElementByAttribute("name", "password");
			final String password = elementPassword.getText();
			encrypted = encryptor.encrypt(password, key);
			elementPassword.setText(encrypted);

			// isEncrypted 를 true 로 변경
			Element elementIsEncrypted = xmlDoc.retrieveElementByAttribute("name", "isEncrypted");
			elementIsEncrypted.setText("true");

			// 변경사항 저장
			return xmlDoc.toXmlString();

		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return dbcpService;
	}

	public static void main(String[] args) {
		String encryptKey = null;
		// Exactly one argument, the key, is accepted; with zero or several, the usage line is
		// printed and main returns.
		if (args.length == 0) {
			System.out.println("arguments: [encrypt.key]");
			return;
		} else if (args.length == 1) {
			encryptKey = args[0];
		} else {
			System.out.println("arguments: [encrypt.key]");
			return;
		}

		// Without the xpush.home property, the concatenation gives a path that begins with "null".
		final String xpushHome = System.getProperty("xpush.home");
		final String fileSeparator = File.separator;
		String confDir = xpushHome + fileSeparator + "conf" + fileSeparator;
		String serviceDefinitionFile = confDir + "xpush_config.xml";

		System.out.println("X-PUSH Config File: " + serviceDefinitionFile);
		XPushXmlDocument xmlDoc = null;
		try {
			File configFile = new File(serviceDefinitionFile);

			if (!configFile.exists()) {
				System.out.println("No such file: " + serviceDefinitionFile);
				return;
			}

			xmlDoc = XPushXmlDocument.build(configFile);
		} catch (JDOMException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		// The encryptor class is taken from the element whose name attribute is
		// UserInfoEncryptorClassName, in the same file that is about to be rewritten.
		Element element = xmlDoc.retrieveElementByAttribute("name", "UserInfoEncryptorClassName");
		String userInfoEncryptorClassName = element.getText();
		System.out.println("UserInfoEncryptorClassName: " + userInfoEncryptorClassName);

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = null;
		try {
			clazz = loader.loadClass(userInfoEncryptorClassName);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		UserInfoEncryptor userInfoEncryptor = null;
		try {
			userInfoEncryptor = (UserInfoEncryptor) clazz.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}

		DbcpUserInfoEncryptor encryptor = new DbcpUserInfoEncryptor();
		try {
			encryptor.setEncryptor(userInfoEncryptor);
			encryptor.setPassword(encryptKey);
			System.out.println("Encrypt with encrypt key: " + encryptKey);
			// The single-path overload writes the result back over the file it read.
			encryptor.encryptUserInfo(serviceDefinitionFile);
			System.out.println("Encryption has completed.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserInfoEncryptor getEncryptor() {
		return encryptor;
	}

	public void setEncryptor(UserInfoEncryptor encryptor) {
		this.encryptor = encryptor;
	}
}
