package com.talrifen.xpush.loader.type;

/**
 * Keys, values and separators used when reading xpush properties and writing the config file.
 */
public class XPushPropertiesType {
	/** Key in xpush.properties naming the profile to merge. */
	public static final String ACTIVE = "xpush.active";
	/** Profile value selecting xpush-local.properties. */
	public static final String LOCAL = "local";
	/** Profile value selecting xpush-production.properties. */
	public static final String PRODUCTION = "production";
	/** Regular expression splitting a key into prefix, service name and attribute name. */
	public static final String PROPERTIES_SEPERATOR = "\\.";
	/** Declaration written ahead of a generated config file. */
	public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
}
