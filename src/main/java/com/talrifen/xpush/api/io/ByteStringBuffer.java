/*
 * Builds a ByteString by appending pieces. Each append copies the old and new bytes into a fresh
 * array and replaces the held ByteString, so instances returned earlier by getByteString stay
 * unchanged. String appends go through a static map that is shared by all buffers and guarded by
 * the class lock. It reuses the encoded ByteString for a repeated string and is emptied in full
 * once the interval has passed.
 */
package com.talrifen.xpush.api.io;

import java.util.HashMap;
import java.util.Map;

public class ByteStringBuffer {
    private ByteString byteString = new ByteString();
    /**
     * Keyed by the appended string; read and written only inside
     * synchronized(ByteStringBuffer.class).
     */
    private static Map<String, ByteString> byteStringCache = new HashMap<String, ByteString>();
    private static long lastClearTime = System.currentTimeMillis();
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    private static final long CACHE_EXPIRE_INTERVAL = 1000 * 60 * 10;
    public ByteStringBuffer() {
        
    }
    public ByteStringBuffer(String string) {
        byteString = new ByteString(string);        
    }

    /**
     * Holds the given instance directly, not a copy.
     */
    public ByteStringBuffer(ByteString byteString) {
        if (byteString == null) {
            return;
        }
        this.byteString = byteString;
    }

    /**
     * Null or empty input leaves the buffer unchanged. The new ByteString gets the default
     * charset, whatever charset either side had.
     */
    public ByteStringBuffer append(ByteString appendByteString) {

        if (appendByteString == null) {
            return this;
        }
        
        byte[] oldBytes = byteString.getBytes();
        byte[] appendBytes = appendByteString.getBytes();
        
        if (appendBytes.length == 0) {
            return this;
        }
        
        byte[] newBytes = new byte[oldBytes.length + appendBytes.length];
        System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
        System.arraycopy(appendBytes, 0, newBytes, oldBytes.length, appendBytes.length);
        byteString = new ByteString(newBytes); 
        
        return this;
    }
    public ByteStringBuffer append(String appendString) {

        ByteString appendByteString;
        // The expiry check and the lookup share one lock, so a clear cannot run between them. A
        // null string maps to an empty ByteString cached under the null key.
        synchronized (ByteStringBuffer.class) {
            checkCacheExpiring();
        
        
            appendByteString = byteStringCache.get(appendString);
            if (appendByteString == null) {
                appendByteString = new ByteString(appendString);
                byteStringCache.put(appendString, appendByteString);
            }
        }
        
        return append(appendByteString);
    }
    public ByteStringBuffer append(byte[] appendBytes) {
        ByteString appendByteString = new ByteString(appendBytes);
        return append(appendByteString);
    }    
    
    public ByteString getByteString() {
        return byteString;
    }
    public ByteStringBuffer append(ByteStringBuffer appendByteStringBuffer) {
        ByteString appendByteString = appendByteStringBuffer.getByteString();
        return append(appendByteString);
    }
    /**
     * Encodes the object's toString with the default charset, without going through the string
     * cache.
     */
    public ByteStringBuffer append(Object appendObject) {
        ByteString appendByteString = new ByteString(appendObject.toString());
        return append(appendByteString);
    }
    public int length() {
        return byteString.length();
    }
    /**
     * Runs only under the class lock and clears the whole map, not just old entries.
     */
    private void checkCacheExpiring() {
        if (System.currentTimeMillis() > lastClearTime + CACHE_EXPIRE_INTERVAL ) {
            byteStringCache.clear();
            lastClearTime = System.currentTimeMillis();
        }        
    }
    
    public String toString() {
        return byteString.toString();
    }    

    

}
