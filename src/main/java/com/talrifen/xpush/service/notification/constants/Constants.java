package com.talrifen.xpush.service.notification.constants;

/**
 * These are compile-time constants, so every class that reads them must be recompiled after a
 * change.
 */
public class Constants {
    /**
     * Maximum number of multicast messages
     */
    public static final int MAX_MULTICAST = 1000;
    
    /**
     * Default number of retries
     */
    public static final int DEFAULT_RETRIES = 3;
}
