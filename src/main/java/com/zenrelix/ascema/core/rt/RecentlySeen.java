/*
 * Thread-safe memory of the last few items added: once full, each add evicts the oldest, so
 * contains, which uses equals, only finds recent items.
 */
package com.zenrelix.ascema.core.rt;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class RecentlySeen<T> {

	private final CircularFifoBuffer recent;

	/**
	 * The size must be at least 1, or the buffer constructor throws IllegalArgumentException.
	 */
	public RecentlySeen(int size) {
		this.recent = new CircularFifoBuffer(size);
	}

	public synchronized void add(T cs) {
		recent.add(cs);
	}

	public synchronized boolean contains(T cs) {
		return recent.contains(cs);
	}
}
