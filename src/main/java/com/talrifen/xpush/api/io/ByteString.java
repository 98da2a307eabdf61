/*
 * Wraps a byte array with a charset name and offers text-like operations on the raw bytes:
 * byte-wise and ASCII case-insensitive comparison, prefix tests, splitting on a separator,
 * substrings and a digit parser. Decoding to a String goes through toString, which keeps the
 * result on the instance and also in a static time-limited cache keyed by getHashCode plus the
 * charset name, so equal byte contents can share one decoded string. Two separate locks guard the
 * two per-instance cached values. Splits and substrings are new instances built from copied bytes
 * with the default charset.
 */
package com.talrifen.xpush.api.io;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talrifen.xpush.fw.io.TimeLimitedCache;

public class ByteString {
    /**
     * Guards cachedString inside toString.
     */
    private Object sLock = new Object();
    /**
     * Guards cachedHashCode inside getHashCode.
     */
    private Object hLock = new Object();
    
    /**
     * Starts empty so an instance built from a null string or array still holds a non-null,
     * zero-length array.
     */
    private byte[] bytes = new byte[0];
	private static String defaultCharsetName = "utf-8";
    private String charsetName = defaultCharsetName;
    
	
    private String cachedString = null;
    private String cachedHashCode = null;
    /**
     * Shared by all instances; maps the getHashCode string plus ":" plus the charset name to a
     * decoded string, so equal bytes are decoded once while an entry lasts.
     */
    private static TimeLimitedCache<String, String> stringCache = new TimeLimitedCache<String, String>();
    
    
    
    
    
    
    public ByteString() {
    }


	public ByteString(String string) {
        this(string, defaultCharsetName);
    }
    /**
     * If the charset is unsupported the exception is swallowed, leaving the empty array and the
     * default charset in place.
     */
    public ByteString(String string, String charsetName) {
    	
        if (string == null) {
            return;
        }
        
        try {
            this.bytes = string.getBytes(charsetName);
            this.charsetName = charsetName;
        } catch (UnsupportedEncodingException ignore) {
        }        
    }
    

    public ByteString(byte[] bytes) {
    	this(bytes, defaultCharsetName);
    }
	/**
	 * Keeps the caller's array itself rather than a copy, so later writes to that array show
	 * through this instance.
	 */
	public ByteString(byte[] bytes, String charsetName) {
    	
        if (bytes == null) {
            return;
        }
        
        this.bytes = bytes;
        
        try {
			setCharsetName(charsetName);
		} catch (UnsupportedEncodingException ignore) {
			// an unsupported charset is ignored; the current charsetName stays in use
		}

    }


    
    /**
     * Support is checked by encoding a sample string; on failure the exception propagates and the
     * old name is kept. A null name is ignored.
     */
    public void setCharsetName(String charsetName) throws UnsupportedEncodingException{
        if (this.charsetName.equals(charsetName)) {
            return;
        }
        
        if (charsetName == null) {
            return;
        }
    	
        try {
			"TEST_STRING".getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e) {
        	throw e;
		}
        
        this.charsetName = charsetName;
    }
    


	/**
	 * Returns a copy, so callers cannot change this instance's bytes through the result.
	 */
	public byte[] getBytes() {
        byte[] newBytes = new byte[this.bytes.length];
        System.arraycopy(bytes, 0, newBytes, 0, this.bytes.length);

        return newBytes;
    }
    
    

    public String toString() {
        return toString(this.charsetName);
    }
    /**
     * Lookup order is the per-instance cachedString, then the shared cache, then decoding. Once
     * cachedString is set it is returned whatever charset is passed, so the first decoding decides
     * the result. An unsupported charset returns null and caches nothing.
     */
    public String toString(String charsetName) {
    	synchronized (this.sLock) {
	        if (cachedString != null) {
	            return cachedString;
	        }
	        
	    	// The key joins the byte-list string from getHashCode with the charset name, so the
	    	// same bytes decoded with another charset get a separate entry.
	    	String cachingKey = getHashCode() + ":" + charsetName;
	        cachedString = stringCache.get(cachingKey);
	        if (cachedString != null) {
	            return cachedString;
	        }
	        
	        if (this.bytes == null) {
	            return null;
	        }
	        
	        try {
	            cachedString = new String(this.bytes, charsetName);
	        } catch (UnsupportedEncodingException e) {
	            return null;
	        }
	        
	        stringCache.put(cachingKey, this.cachedString);
	        return this.cachedString;
    	}
	    	
    }
    /**
     * Parses bytes accepted by isInt. Digits before a '.' build the integer part. Each digit after
     * it adds digit/10^n, and the compound int assignment truncates that fraction away, so "12.7"
     * gives 12. A '-' anywhere sets the sign, which is applied at the end: "-42" builds 42 and
     * returns -42.
     */
    public int toInt() {
        if (!isInt()) {
            throw new NumberFormatException();
        }
        
        int intValue = 0;
        
        int underDigitCount = 0;
        int sign = 1;
        for (int i = 0; i < this.bytes.length; i++) {

            if (bytes[i] == '-') {
                sign = -1;
            } else if (bytes[i] == '.') {
                underDigitCount = 1;
            } else {
	            int digitValue = bytes[i] - '0';
	            
	            if (underDigitCount != 0) {
	                intValue += (digitValue / Math.pow(10, underDigitCount));
	                underDigitCount++;
	            } else {
	                
	                intValue *= 10;
	                intValue += digitValue;
	                
	            }
            }
        }
        
        intValue *= sign;
        return intValue;
    }
    public int length() {
        if (this.bytes == null) {
            return 0;
        }
        return this.bytes.length;
    }
    /**
     * An index at or past the end gives 0 instead of throwing.
     */
    public byte getByte(int index) {
        if (this.bytes == null) {
            return (byte) 0;
        }
        

        if (index >= this.bytes.length) {
            return (byte) 0;
        }
        
        return this.bytes[index];
    }
    
    
    
    /**
     * Only ASCII 'A'..'Z' are shifted up by 32. Every other byte is copied unchanged, including
     * the negative bytes of multi-byte UTF-8 sequences.
     */
    public byte[] getLowCasedBytes() {
        if (this.bytes == null) {
            return null;
        }
        
        byte[] lowCasedBytes = new byte[this.bytes.length];
        for (int i = 0; i < this.bytes.length; i++) {
            if (bytes[i] < 'A' || bytes[i] > 'Z') {
                lowCasedBytes[i] = bytes[i];
            } else {
                lowCasedBytes[i] = (byte) (bytes[i] + ('a' - 'A'));
            }
        }
        return lowCasedBytes;
    }
    /**
     * Compares ASCII-lowercased copies of both sides; target must be non-null.
     */
    public boolean equalsIgnoreCase(ByteString target) {
        byte[] lowCasedTargetBytes = target.getLowCasedBytes();
        byte[] lowCasedBytes = getLowCasedBytes();
        
        return equals(lowCasedBytes, lowCasedTargetBytes);
    }
    /**
     * Delegates to the ByteString overload. The charset is not compared, and hashCode hashes the
     * same bytes, so equal instances hash alike.
     */
    public boolean equals(Object obj) {
    	if (obj instanceof ByteString) {
    		return equals((ByteString)obj);
    	}
    	return false;
    }
    public boolean equals(ByteString target) {
        if (target == null) {
            return false;
        }
        
        byte[] targetBytes = target.getBytes();
        return equals(this.bytes, targetBytes);
    }
    /**
     * Two null arrays count as equal. Otherwise the lengths must match, and then every byte.
     */
    private boolean equals(byte[] mainBytes, byte[] targetBytes) {
        if (mainBytes == null) {
            if (targetBytes == null) {
                return true;
            }
            return false;
        }
        if (targetBytes == null) {
            return false;
        }
        
        if (targetBytes.length != mainBytes.length) {
            return false;
        }
        
        for (int i = 0; i < targetBytes.length; i++) {
            if (mainBytes[i] != targetBytes[i]) {
                return false;
            }
        }
        
        return true;
    }
    public boolean startsWithIgnoreCase(ByteString target) {
    	if (target == null) {
    		return false;
    	}
    	
    	byte[] lowCasedTargetBytes = target.getLowCasedBytes();
        byte[] lowCasedBytes = getLowCasedBytes();
        
        return startsWith(lowCasedBytes, lowCasedTargetBytes);
    }
    public boolean startsWith(ByteString target) {
        if (target == null) {
            return false;
        }
        
        byte[] targetBytes = target.getBytes();
        return startsWith(this.bytes, targetBytes);
    }
    /**
     * True when targetBytes is a prefix of mainBytes. An empty target matches any non-null array.
     */
    private boolean startsWith(byte[] mainBytes, byte[] targetBytes) {
        if (mainBytes == null) {
            if (targetBytes == null) {
                return true;
            }
            return false;
        }
        if (targetBytes == null) {
            return false;
        }
        
        if (targetBytes.length > mainBytes.length) {
            return false;
        }
        
        for (int i = 0; i < targetBytes.length; i++) {
            if (mainBytes[i] != targetBytes[i]) {
                return false;
            }
        }
        
        return true;
    }
    /**
     * Splits at each occurrence of the separator's bytes, scanning left to right without overlap.
     * For example, "a,,b" on "," gives "a", "", "b". A trailing separator yields an empty last
     * piece, and with no match there is one piece holding all the bytes. Separator bytes come from
     * String.getBytes() in the platform default charset.
     */
    public ByteString[] split(String seperator) {
        if (seperator == null || seperator.equals("")) {
        	ByteString[] splitedByteStringArray = new ByteString[1];
        	splitedByteStringArray[0] = new ByteString(getBytes());
        	return splitedByteStringArray;
        }
        
        byte[] seperatorBytes = seperator.getBytes();
        
        List<ByteString> byteStringList = new ArrayList<ByteString>();
        
        
        int startIndex = 0;
        int endIndex = 0;
        int stringCount = 0;
        int splitedBytesLength = 0;
        byte[] newSplitedBytes;
        ByteString newByteString;
        
        int matchedIndex = 0;
        while (matchedIndex >= 0) {
            // Each match ends the current piece at matchedIndex-1, and the next search starts just
            // past the separator.
            matchedIndex = findNextMatch(this.bytes, startIndex, seperatorBytes);
            endIndex = matchedIndex - 1;
            if (matchedIndex >= 0) {
	            splitedBytesLength = endIndex - startIndex + 1;
	            newSplitedBytes = new byte[splitedBytesLength];
	            for (int i = 0; i < splitedBytesLength; i++) {
	                newSplitedBytes[i] = this.bytes[startIndex + i];
	            }
	            newByteString = new ByteString(newSplitedBytes);
	            byteStringList.add(newByteString);
	            stringCount++;
	            
	            startIndex = matchedIndex + seperatorBytes.length;
            }
        }
        
        // remaining bytes after the last separator
        splitedBytesLength = this.bytes.length - startIndex;
        // Adds the piece after the last separator, which is empty when the bytes end with the
        // separator.
        if (splitedBytesLength >= 0) {
	        newSplitedBytes = new byte[splitedBytesLength];
	        for (int i = 0; i < splitedBytesLength; i++) {
	            newSplitedBytes[i] = bytes[startIndex + i];
	        }
	        newByteString = new ByteString(newSplitedBytes);
	        byteStringList.add(newByteString);
	        stringCount++;
        }
        
        
        
        ByteString[] splitedByteStrings = new ByteString[stringCount];
        for (int i = 0; i < byteStringList.size(); i++) {
            splitedByteStrings[i] = byteStringList.get(i);
        }
        
        return splitedByteStrings;
    }
  
    /**
     * Simple scan that returns the first index at or after offSet where all target bytes match, or
     * -1. The outer bound keeps i+j inside mainBytes. An empty target never runs the inner loop,
     * so the result is -1.
     */
    private int findNextMatch(byte[] mainBytes, int offSet, byte[] targetBytes) {
        for (int i = offSet; i < mainBytes.length - targetBytes.length + 1; i++) {
            for (int j = 0; j < targetBytes.length; j++) {
                if (mainBytes[i + j] == targetBytes[j]) {
                    if (j == targetBytes.length -1) {
                        return i;
                    }
                    
                } else {
                    break;
                }
            }
        }
        return -1;
    }    
    /**
     * Accepts any non-empty mix of digits, '-' and '.', without checking their position or count.
     * So "-" passes, and toInt turns it into 0.
     */
    public boolean isInt() {
        if (this.bytes == null) {
            return false;
        }
        if (this.bytes.length == 0) {
            return false;
        }
        
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '-' || bytes[i] == '.') {
                continue;
            }
            if (bytes[i] < '0' || bytes[i] > '9') {
                return false;
            }
        }
        
        return true;
    }
    @Deprecated
    public boolean equals(String string) {
        Exception e = new Exception("ByteString.equals(String) used. don't use it");
        e.printStackTrace();
    	
        return false;
    }

  
	/**
	 * Appends each byte value followed by a comma to the cached field, which starts as null, and
	 * keeps the result for later calls. toString uses it as part of the shared cache key.
	 */
	public String getHashCode() {
    	synchronized (this.hLock) {
	        if (cachedHashCode != null) {
	            return cachedHashCode;
	        }
	        
	        if (this.bytes == null) {
	            cachedHashCode = "null";
	            return cachedHashCode;
	        }
	        
	        for (int i = 0; i < this.bytes.length; i++) {
	            cachedHashCode += this.bytes[i] + ",";
	        }
	        return cachedHashCode;
    	}
    }
    /**
     * A size running past the end is clipped to the bytes left: "hello" with offset 3 and size 10
     * gives "lo". The result uses the default charset.
     */
    public ByteString substring(int offset, int size) {
        if (offset +size > this.bytes.length) {
            size = this.bytes.length - offset;
        }
        
        byte[] newBytes = new byte[size];
        for (int i = 0; i < size; i++) {
            newBytes[i] = this.bytes[offset + i];
        }

        ByteString newByteString = new ByteString(newBytes);
        return newByteString;
    }
    public ByteString substring(int size) {
        return substring(0, size);
    }
	private void clearCache() {
		cachedString = null;
		cachedHashCode = null;
	}
	/**
	 * Copies the bytes and carries over both cached values and the charset, so the clone does not
	 * decode or hash again.
	 */
	public ByteString getClone() {
        byte[] newBytes = new byte[this.bytes.length];
        System.arraycopy(bytes, 0, newBytes, 0, this.bytes.length);

        ByteString newByteString = new ByteString(newBytes);
        newByteString.cachedHashCode= this.cachedHashCode;
        newByteString.cachedString = this.cachedString;
        newByteString.charsetName = this.charsetName;
        return newByteString;
	}
	/**
	 * Hashes only the byte contents, matching what equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}

	
	

    
}
