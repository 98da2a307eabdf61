/*
 * Keeps values in memory with a sliding ten-minute expiry. put stamps each key with the current
 * time plus CACHING_TIME. A get that finds a valid entry renews its stamp, and a get that finds an
 * expired one drops it and returns null. Every get also wipes the whole cache once ten minutes
 * have passed since the last wipe, so an entry can vanish before its own expiry. All access goes
 * through the lock object.
 */
package com.talrifen.xpush.fw.io;

import java.util.Hashtable;
import java.util.Map;

public class TimeLimitedCache<K extends Object, V extends Object> {
	
	Object lock = new Object();

	public static final long CACHING_TIME = 1000 * 60 * 10; 
	private long lastClearTime = System.currentTimeMillis();
	private static final long CACHE_EXPIRE_INTERVAL = 1000 * 60 * 10; // 10분
	
	/** 시간에 따라 처리될 대상을 맵에 저장 */
	private Map<K, V> cachedBytesMap;
	/** 시간에 따라 처리될 대상의 키와 종료 시간 */
	private Map<K, long[]> expiringTimeMap;

	public TimeLimitedCache(){
		cachedBytesMap = new Hashtable<K, V>();
		expiringTimeMap = new Hashtable<K, long[]>();
	}

	public void put(K key, V valueBytes){
		synchronized (lock) {
			if(key == null)
				return;
			cachedBytesMap.put(key, valueBytes);
			long[] expireTimes = new long[1];
			expireTimes[0] = new Long(System.currentTimeMillis() + CACHING_TIME);
			expiringTimeMap.put(key, expireTimes);
		}
	}
	public V get(K key){
		V valueBytes = null;
		synchronized (lock) {
			if(key == null)
				return null;
			valueBytes = cachedBytesMap.get(key);
			
			if(valueBytes != null){			
				long[] expireTimes = expiringTimeMap.get(key);
				if(expireTimes != null && expireTimes.length >= 1){
					// A stamp in the past means expired, e.g. put at t=0 gives 600000, so a read
					// at t=600001 ms drops the entry.
					if (expireTimes[0] < System.currentTimeMillis()) {
						valueBytes = null;
						cachedBytesMap.remove(key);
						expiringTimeMap.remove(key);						
					} else {
						expireTimes = new long[1];
						expireTimes[0] = new Long(System.currentTimeMillis() + CACHING_TIME);
						expiringTimeMap.put(key, expireTimes);
					}
				}
			}
			
			// Runs on misses too, so lookups alone drive the periodic full wipe; the lock is
			// reentrant, so clear() can take it again.
			checkCacheExpiring();
			return valueBytes;
		}
		
	}
	public void remove(K key){
		synchronized (lock) {
			cachedBytesMap.remove(key);
			expiringTimeMap.remove(key);			
		}
	}
	
	public void clear(){
		synchronized (lock) {
			cachedBytesMap.clear();
			expiringTimeMap.clear();			
		}
	}

	/**
	 * 마지막 정리 후 일정 시간이 지나면 캐시 전체를 제거한다.<br>
	 */
	private void checkCacheExpiring() {
		if (System.currentTimeMillis() > (lastClearTime + CACHE_EXPIRE_INTERVAL)) {
			this.clear();
			lastClearTime = System.currentTimeMillis();
		}
	}
}
