/*
 * Lists error names as plain constants; getBytes and toCharArrays convert the constant's name,
 * with getBytes using the platform default charset.
 */
package com.talrifen.xpush.service.notification.constants;

public enum GcmErrorCode {
    BadApiKey,
    MissingRegistration,
    InvalidRegistration,
    MismatchSenderId,
    NotRegistered,
    MessageTooBig,
    InvalidDataKey,
    InvalidTtl,
    Unavailable,
    InternalServerError,
    InvalidPackageName,
    Unknown;
    
    public byte[] getBytes() {
        return this.toString().getBytes();
    }
    
    public char[] toCharArrays() {
        return this.toString().toCharArray();
    }
}
