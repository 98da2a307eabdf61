package com.talrifen.xpush.service.repository.util;

/**
 * The bounded blocking deque the repository and notification queues hold; the JDK's deque does
 * the work.
 */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {
	private static final long serialVersionUID = 1L;

	public LinkedBlockingDeque() {
		super();
	}

	public LinkedBlockingDeque(int capacity) {
		super(capacity);
	}
}
