/*
 * Caches values by key, each expiring CACHING_TIME after its last put or successful get, with both
 * maps guarded by one lock object. Expiry is checked lazily inside get. A get that comes more than
 * CACHE_EXPIRE_INTERVAL after the last full clear also clears the whole cache, whatever the ages
 * of the entries.
 */
package com.talrifen.xpush.api.io;

import java.util.Hashtable;
import java.util.Map;

public class TimeLimitedCache<K,V>
{
    private Object lock = new Object();
    
    /**
     * 600,000 ms.
     */
    public static final long CACHING_TIME = 10 * 1000 * 60; // 10분
    
    /**
     * Per instance, so each cache is cleared on its own clock.
     */
    private long lastClearTime = System.currentTimeMillis();
    private static final long CACHE_EXPIRE_INTERVAL = TimeLimitedCache.CACHING_TIME;
    
    private Map<K, V> cachedBytesMap = new Hashtable<K, V>();
    
    /**
     * Each key's expiry time sits in a one-element array, replaced on put and on each successful
     * get.
     */
    private Map<K, long[]> expiringTimeMap = new Hashtable<K, long[]>();
    
    public void put(K key, V valueBytes)
    {
        // Null keys are ignored; a null value makes Hashtable.put throw NullPointerException.
        if(key == null){
            return;
        }
        
        synchronized(lock){
            cachedBytesMap.put(key, valueBytes);
            
            long[] expireTimes = new long[1];
            expireTimes[0] = new Long(System.currentTimeMillis() + TimeLimitedCache.CACHING_TIME);
            expiringTimeMap.put(key, expireTimes);   
        }
    }
    
    public V get(K key)
    {
        if(key == null){
            return null;
        }
        synchronized(lock){
            V valueBytes = cachedBytesMap.get(key);
                
            if (valueBytes != null)
            {
                long[] expireTimes = expiringTimeMap.get(key);
                
                if(expireTimes != null && expireTimes.length >= 1){
                    // Example: a put at 0 min and a get at 5 min move the expiry to 15 min; a get
                    // after 15 min with no use in between removes the entry and returns null.
                    if(expireTimes[0] < System.currentTimeMillis()){
                        valueBytes = null;
                        cachedBytesMap.remove(key);
                        expiringTimeMap.remove(key);
                    }
                    else{
                        expireTimes = new long[1];
                        expireTimes[0] = System.currentTimeMillis() + TimeLimitedCache.CACHING_TIME;
                        expiringTimeMap.put(key, expireTimes);
                    }
                }
            }
            
        
            // Runs only on get, under the lock; clear takes the same lock again, which Java allows
            // for the thread that holds it.
            checkCacheExpiring();
            return valueBytes;
        }
    }
    
    /**
     * A null key makes Hashtable.remove throw NullPointerException.
     */
    public void remove(K key)
    {
        synchronized(lock){
            cachedBytesMap.remove(key);
            expiringTimeMap.remove(key);
        }
    }
    
    public void clear()
    {
        synchronized(lock){
            cachedBytesMap.clear();
            expiringTimeMap.clear();
        } 
    }
    
    private void checkCacheExpiring(){
        
        if(System.currentTimeMillis() > lastClearTime + TimeLimitedCache.CACHE_EXPIRE_INTERVAL){
            clear();
            lastClearTime = System.currentTimeMillis();
        }
           
    }
}
