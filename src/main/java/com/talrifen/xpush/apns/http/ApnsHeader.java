/*
 * Lowercase names of APNs HTTP request headers; the static fields are not final, so any code can
 * reassign them.
 */
package com.talrifen.xpush.apns.http;

public class ApnsHeader {

	public static String AUTHORIZATION = "authorization";

	public static String APNS_PUSH_TYPE = "apns-push-type";

	public static String APNS_ID = "apns-id";

	public static String APNS_EXPIRATION = "apns-expiration";

	public static String APNS_PRIORITY = "apns-priority";

	public static String APNS_TOPIC = "apns-topic";

	public static String APNS_COLLAPSE_ID = "apns-collapse-id";

}
