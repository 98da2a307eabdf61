/*
 * Creates a MessageFormatter from a configured class name at runtime. newFormatter builds a class
 * loader over each .jar file in the lib directory under the xpush.home system property, with the
 * context class loader as its parent, or uses the context loader directly when no jar is found.
 * The newMessageFormatter overloads then load the class and call its no-argument constructor.
 */
package com.talrifen.xpush.fw.service.publish;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageFormatterFactoryService extends ServiceBase {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private String messageFormatterClassName;

	public void setMessageFormatterClassName(String messageFormatterClassName) {
		this.messageFormatterClassName = messageFormatterClassName;
	}

	/**
	 * Returns null when no class name is set or loading fails. The failure is warned together with
	 * the exception.
	 */
	public synchronized MessageFormatter newFormatter() {
		MessageFormatter messageFormatter = null;
		if (messageFormatterClassName == null
				|| messageFormatterClassName.length() <= 0)
			;
		else {
			// If xpush.home is unset, the path starts with the text "null", so listFiles finds no
			// directory and returns null, and the context-loader branch is taken.
			String libraryPath = System.getProperty("xpush.home")
					+ System.getProperty("file.separator") + "lib";
			File[] librarys = (new File(libraryPath))
					.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							if (pathname.isDirectory())
								return false;
							// indexOf > 0 accepts any name with ".jar" after its first character,
							// such as "app.jar.bak", and rejects a name that begins with ".jar".
							if (pathname.getName().indexOf(".jar") <= 0)
								return false;
							return true;
						}
					});
			try {
				if (librarys != null && librarys.length > 0) {
					URL urls[] = new URL[librarys.length];
					for (int i = 0; i < librarys.length; i++)
						urls[i] = librarys[i].toURL();

					messageFormatter = newMessageFormatter(urls,
							messageFormatterClassName);
				} else {
					messageFormatter = newMessageFormatter(messageFormatterClassName);
				}
			} catch (Exception e) {
				logger.warn("MessageFormatterFactory : loading MessageFormatter failed. class = "
						+ messageFormatterClassName, e);
			}
		}
		return messageFormatter;
	}

	protected final MessageFormatter newMessageFormatter(String className)
			throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to this interface's loader when the thread has no context class loader.
		if (loader == null) {
			loader = MessageFormatter.class.getClassLoader();
		}
		return newMessageFormatter(loader, className);
	}

	protected final MessageFormatter newMessageFormatter(URL urls[],
			String className) throws Exception {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null) {
			parent = MessageFormatter.class.getClassLoader();
		}
		// A new URLClassLoader is created on each call, so each formatter loaded from the jars
		// comes from its own loader.
		URLClassLoader loader = URLClassLoader.newInstance(urls, parent);
		return newMessageFormatter(loader, className);
	}

	protected final MessageFormatter newMessageFormatter(
			ClassLoader loader, String className) throws Exception {
		try {
			Class formatterClass = loader.loadClass(className);
			// Class.newInstance needs an accessible no-argument constructor, and a class that does
			// not implement MessageFormatter fails here with ClassCastException.
			return (MessageFormatter) formatterClass.newInstance();
		} catch (Exception e) {
			throw e;
		}
	}
}
