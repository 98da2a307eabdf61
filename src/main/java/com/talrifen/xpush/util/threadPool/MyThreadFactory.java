/*
 * Names each new thread with the given prefix and a per-factory counter, so "pool" yields
 * "pool-1", then "pool-2".
 */
package com.talrifen.xpush.util.threadPool;

import java.util.concurrent.ThreadFactory;

public class MyThreadFactory implements ThreadFactory {

	String name;
	int threadNum = 0;

	public MyThreadFactory(String name) {
		this.setName(name);
	}

	@Override
	public synchronized Thread newThread(Runnable r) {
		threadNum++;
		return new Thread(r, name + "-" + threadNum);
	}

	public void setName(String name) {
		this.name = name;
	}

}
