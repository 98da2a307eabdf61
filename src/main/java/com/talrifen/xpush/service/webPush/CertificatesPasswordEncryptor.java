/*
 * Encrypts the Password setting inside the CertificateService block of a config file and writes
 * the whole file back out. encryptUserInfo scans the file line by line, copying every other line
 * verbatim and collecting the block's lines. It hands that block to replaceIdPw, which parses it
 * as XML, encrypts the Password text with the stored encryptor and key, and sets IsEncrypted to
 * true. The encryptor and key must be set before encryptUserInfo runs. main does this by
 * instantiating the class named in the config file and taking the key from its argument.
 */
package com.talrifen.xpush.service.webPush;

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

public class CertificatesPasswordEncryptor {
    private static final String CERTIFICATE_SERVICE_OPENING_TAG = "<service name=\"CertificateService\"";
    private static final String CERTIFICATE_SERVICE_CLOSING_TAG = "</service>";
    private static final String NEW_LINE = "\n";

    /**
     * Key handed to the encryptor along with the plain password; it is not the certificate
     * password itself, and main fills it from its command-line argument.
     */
    private String password;

    /**
     * Algorithm used by replaceIdPw; main fills it with an instance of the class named in the
     * config file.
     */
    private UserInfoEncryptor encryptor;

    /**
     * 설정 파일 경로를 받아 CertificateService 의 Password 를 암호화하여 같은 파일에 저장한다.
     * @param configXml
     * @throws IOException
     */
    public void encryptUserInfo(String configXml) throws IOException {
        encryptUserInfo(new File(configXml));
    }

    /**
     * 설정 파일 경로를 받아 CertificateService 의 Password 를 암호화한다.
     * 암호화된 설정은 target 경로의 파일로 저장한다.
     * @param configXml
     * @param target
     * @throws IOException
     */
    public void encryptUserInfo(String configXml, String target) throws IOException {
        encryptUserInfo(new File(configXml), new File(target));
    }


    /**
     * 설정 파일의 CertificateService 의 Password 를 암호화하여 같은 파일에 저장한다.
     * @param target
     * @throws IOException
     */
    public void encryptUserInfo(File target) throws IOException {
        encryptUserInfo(target, target);
    }
    /**
     * 설정 파일의 CertificateService 의 Password 를 암호화한다.
     * 암호화된 설정은 target 파일로 저장한다.
     * @param source
     * @param target
     * @throws IOException
     */
    public void encryptUserInfo(File source, File target) throws IOException {
        FileReader fileReader = new FileReader(source);
        BufferedReader reader = new BufferedReader(fileReader);
        StringBuilder configBuilder = new StringBuilder();
        StringBuilder targetService = new StringBuilder();

        // True from the line holding the opening tag through the line holding the closing tag;
        // lines in that range go to targetService instead of configBuilder.
        boolean isInTargetService = false;
        while (reader.ready()) {
            String readLine = reader.readLine();

            // The opening line goes to the output as-is and also starts the collected block, so
            // replaceIdPw receives a complete element. Example: lines A, opening line, P,
            // </service>, B give output A, opening line, rewritten body, B.
            if (readLine.contains(CERTIFICATE_SERVICE_OPENING_TAG)) {
                configBuilder.append(readLine);
                configBuilder.append(NEW_LINE);
                isInTargetService = true;
            }

            if (isInTargetService) {
                targetService.append(readLine);
                targetService.append(NEW_LINE);
            } else {
                configBuilder.append(readLine);
                configBuilder.append(NEW_LINE);
            }

            if (isInTargetService && readLine.contains(CERTIFICATE_SERVICE_CLOSING_TAG)) {
                isInTargetService = false;

                String changed = replaceIdPw(targetService.toString());

                // 여는 태그 줄은 이미 추가되었으므로 첫 줄을 제외한다.
                int indexOf = changed.indexOf(NEW_LINE);
                String substring = changed.substring(indexOf + 1);
                configBuilder.append(substring);
                // When replaceIdPw returns the block unchanged, that text already ends with a
                // newline, so this adds a blank line after the block.
                configBuilder.append(NEW_LINE);
            }
        }

        String configXml = configBuilder.toString();

        reader.close();
        fileReader.close();

        // Opening the FileWriter truncates target, so an in-place run over the same file works
        // only because the source was fully read and closed above.
        FileWriter fileWriter = new FileWriter(target);
        BufferedWriter writer = new BufferedWriter(fileWriter);

        writer.write(configXml, 0, configXml.length());
        writer.flush();
        writer.close();
        fileWriter.close();
    }


    /**
     * CertificateService 설정에서 Password 를 암호화하고 IsEncrypted 를 true 로 설정한다.
     *
     * @param serviceXml
     * @return
     */
    private String replaceIdPw(String serviceXml) {
        // If parsing fails, the block is returned unchanged, so the Password stays plain and
        // IsEncrypted keeps its old value. A block already encrypted is returned unchanged too.
        try {
            XPushXmlDocument xmlDoc = XPushXmlDocument.build(new StringReader(serviceXml));
            // After the trim, parseBoolean accepts only "true" in any letter case, so any other
            // IsEncrypted value, such as "false" or empty, leads to encryption.
            if (Boolean.parseBoolean(xmlDoc.retrieveElementByAttribute("name", "IsEncrypted").getText().trim())) {
                return serviceXml;
            }
            Element elementPassword = xmlDoc.retrieveElementByAttribute("name", "Password");
            // getText is not trimmed, so whitespace around the password in the file becomes part
            // of what is encrypted.
            String plainPassword = elementPassword.getText();

            UserInfoEncryptor encryptor = getEncryptor();
            String key = getPassword();
            // Reads the values stored by setEncryptor and setPassword, so both must be set before
            // encryptUserInfo is called.
            String encrypted = encryptor.encrypt(plainPassword, key);
            elementPassword.setText(encrypted);

            Element isEncrypted = xmlDoc.retrieveElementByAttribute("name", "IsEncrypted");
            isEncrypted.setText("true");

            // Only this parsed block is re-serialized; the rest of the file keeps its original
            // text, and the caller drops the first line of this output.
            return xmlDoc.toXmlString();

        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return serviceXml;
    }

    /**
     * The one argument is the key; with none or more, the usage is printed and nothing changes.
     * The key is echoed to stdout.
     */
    public static void main(String[] args) {
        String encryptKey = null;
        if (args.length == 0) {
            System.out.println("arguments: [encrypt.key]");
            return;
        } else if (args.length == 1){
            encryptKey = args[0];
        }else {
            System.out.println("arguments: [encrypt.key]");
            return;
        }

        String xpushHome = System.getProperty("xpush.home");
        // The config path is <xpush.home>/conf/xpush_config.xml, taken from the xpush.home system
        // property.
        String confDir = xpushHome + File.separator + "conf" + File.separator;

        String serviceDefinitionFile = confDir + "xpush_config.xml";
        System.out.println("X-PUSH Config File: " + serviceDefinitionFile);

        String userInfoEncryptorClassName = retrieveEncryptorClassName(serviceDefinitionFile);
        UserInfoEncryptor userInfoEncryptor = loadEncryptorClass(userInfoEncryptorClassName);

        CertificatesPasswordEncryptor encryptor = new CertificatesPasswordEncryptor();
        try {
            encryptor.setEncryptor(userInfoEncryptor);
            encryptor.setPassword(encryptKey);
            System.out.println("Encrypt with encrypt key: " + encryptKey);
            encryptor.encryptUserInfo(serviceDefinitionFile);
            System.out.println("Encryption has completed.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String retrieveEncryptorClassName(String serviceDefinitionFile) {
        XPushXmlDocument xmlDoc = null;
        try {
            File configFile = new File(serviceDefinitionFile);
            if (!configFile.exists()) {
                System.out.println("No such file: " + serviceDefinitionFile);
                return null;
            }

            xmlDoc = XPushXmlDocument.build(configFile);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Element element = xmlDoc.retrieveElementByAttribute("name", "CertificatesPasswordEncryptorClassName");
        System.out.println("element: " + element);
        // The text goes untrimmed straight to loadClass, so the element must hold the bare fully
        // qualified class name.
        String userInfoEncryptorClassName = element.getText();
        System.out.println("CertificatesPasswordEncryptorClassName: " + userInfoEncryptorClassName);

        return userInfoEncryptorClassName;
    }

    private static UserInfoEncryptor loadEncryptorClass(String userInfoEncryptorClassName) {
        // The class is loaded through the thread's context class loader and built with its
        // accessible no-argument constructor; if it does not implement UserInfoEncryptor, the cast
        // throws an uncaught ClassCastException.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> clazz = null;
        try {
            clazz = loader.loadClass(userInfoEncryptorClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        UserInfoEncryptor userInfoEncryptor = null;
        try {
            userInfoEncryptor = (UserInfoEncryptor) clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return userInfoEncryptor;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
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
