/*
 * Keeps distinct elements ordered from least to most recently added or moved, using an
 * access-ordered map with a marker value. New elements join the tail, moveToLast refreshes one,
 * poll takes the head and headQueue copies the first n. All methods lock the instance.
 */
package io.proton.cache.utils;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

public class LinkedHashQueue<E> {
	private static final Object PRESENT = new Object();

	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private final Map<E, Object> data;

	public LinkedHashQueue() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	public LinkedHashQueue(int initialCapacity, float loadFactor) {
		data = new LinkedHashMap<E, Object>(initialCapacity, loadFactor, true);
	}

	public synchronized boolean add(E e) {
		// containsKey does not reorder an access-ordered map, so a duplicate add returns false and
		// keeps its position.
		if (data.containsKey(e)) {
			return false;
		}
		data.put(e, PRESENT);
		return true;
	}

	public synchronized void moveToLast(E e) {
		// The map is access-ordered, so a lookup moves the entry to the tail.
		data.get(e);
	}

	public synchronized boolean contains(E e) {
		return data.containsKey(e);
	}

	public synchronized boolean remove(E e) {
		return null != data.remove(e);
	}

	public synchronized E poll() {
		// Iteration starts at the least recently added or accessed entry, which is removed and
		// returned; an empty queue yields null.
		Iterator<E> iterator = data.keySet().iterator();
		if (iterator.hasNext()) {
			E element = iterator.next();
			iterator.remove();
			return element;
		}
		return null;
	}

	public synchronized Queue<E> headQueue(int n) {
		Preconditions.checkArgument(n >= 0, "n is a negative number.");
		Queue<E> queue = new ArrayDeque<E>(n);
		Iterator<E> iterator = data.keySet().iterator();
		while (iterator.hasNext() && queue.size() < n) {
			queue.add(iterator.next());
		}
		return queue;
	}

	public synchronized int size() {
		return data.size();
	}

	public synchronized void clear() {
		data.clear();
	}
}
