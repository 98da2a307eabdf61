/*
 * Names the two APNs protocol values that ApnsResult records for each result.
 */
package com.talrifen.xpush.service.notification.type;

public class ApnsProtocol
{
    public static String BINARY = "binary";
    public static String HTTP2 = "http2";

}
