/*
 * Keeps keys in insertion or access order. The hash map finds a key's node at once, and the linked
 * list orders nodes from head to tail. This lets put append, get with promote move a node to the
 * tail and remove cut a node out, all without a scan. Every mutation touches both structures, so
 * the list holds exactly the nodes the map holds. iter walks from the head and reversedIter from
 * the tail, each by following node links.
 */
package io.proton.cache.utils;

import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * DequeMap on a hash map and a doubly linked list, ordered from the head (oldest) to the tail.
 * Not thread-safe. The iterators hold nodes, so their remove still works after the map changed.
 */
public class LinkedDequeMap<K, V> implements DequeMap<K, V> {
    /**
     * Maps each key to its list node. Node identity matters, since the iterator's remove only acts
     * when the map still holds the very node it returned.
     */
    private final Map<K, Node<K, V>> map = Maps.newHashMap();
    private Node<K, V> head;
    private Node<K, V> tail;

    /**
     * A new key goes to the tail; an existing key keeps its place and gets the new value.
     */
    @Override
    public V put(K key, V val) {
        Node<K, V> node = map.get(key);
        // Replacing the value leaves the node where it is, so put never refreshes recency; only
        // get with promote does.
        if (node != null) {
            V old = node.val;
            node.val = val;
            return old;
        }
        node = new Node<>(key, val);
        map.put(key, node);
        linkLast(node);
        return null;
    }

    @Override
    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * With promote, a found key moves to the tail.
     */
    @Override
    public V get(K key, boolean promote) {
        Node<K, V> node = map.get(key);
        if (node == null) {
            return null;
        }
        // The check against tail skips a pointless relink, which also covers a single-node list
        // where the node is both head and tail.
        if (promote && node != tail) {
            unlink(node);
            linkLast(node);
        }
        return node.val;
    }

    @Override
    public V remove(K key) {
        // Null values are accepted by put, so a null return here, as in get, can mean either a
        // missing key or a stored null.
        Node<K, V> node = map.remove(key);
        if (node == null) {
            return null;
        }
        unlink(node);
        return node.val;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        // An iterator opened before clear keeps walking the old nodes, and its remove does nothing
        // because the map no longer holds them.
        map.clear();
        head = null;
        tail = null;
    }

    @Override
    public Iterator<Entry<K, V>> iter() {
        return new NodeIterator(head, false);
    }

    @Override
    public Iterator<Entry<K, V>> reversedIter() {
        return new NodeIterator(tail, true);
    }

    /**
     * The node must already be unlinked, because its old neighbours are not updated here; on an
     * empty list it becomes head as well.
     */
    private void linkLast(Node<K, V> node) {
        node.prev = tail;
        node.next = null;
        if (tail == null) {
            head = node;
        } else {
            tail.next = node;
        }
        tail = node;
    }

    /**
     * A null prev marks the head and a null next marks the tail, so the only, head, tail and
     * middle cases each fix the right end pointers.
     */
    private void unlink(Node<K, V> node) {
        if (node.prev == null) {
            head = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        node.prev = null;
        node.next = null;
    }

    private static class Node<K, V> implements Entry<K, V> {
        private final K key;
        private V val;
        private Node<K, V> prev;
        private Node<K, V> next;

        private Node(K key, V val) {
            this.key = key;
            this.val = val;
        }

        @Override
        public K key() {
            return key;
        }

        @Override
        public V val() {
            return val;
        }
    }

    private class NodeIterator implements Iterator<Entry<K, V>> {
        private final boolean reversed;
        private Node<K, V> cursor;
        /**
         * Null before the first next and after each remove, so calling remove twice in a row fails
         * checkState.
         */
        private Node<K, V> last;

        private NodeIterator(Node<K, V> start, boolean reversed) {
            this.cursor = start;
            this.reversed = reversed;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Entry<K, V> next() {
            if (cursor == null) {
                throw new NoSuchElementException();
            }
            last = cursor;
            cursor = reversed ? cursor.prev : cursor.next;
            return last;
        }

        /**
         * Removes the last returned entry, unless it has left the map already.
         */
        @Override
        public void remove() {
            Preconditions.checkState(last != null, "next() has not been called");
            // The two-argument remove succeeds only when the key still maps to this node. If the
            // key was removed, or removed and put again as a new node, neither the map nor the
            // list changes.
            if (map.remove(last.key, last)) {
                unlink(last);
            }
            last = null;
        }
    }
}
