/*
 * Groups values under Poolable keys. A HashMap finds each key's LinkedEntry, which holds that
 * key's values as a stack, and all entries form a circular doubly linked list around the sentinel
 * head. put places a new entry just before head, and get moves its entry just after head.
 * removeLast scans backward from head.prev, so entries that were only put are drained before
 * entries recently requested through get. An empty entry is unlinked, and its key cleared, only
 * when removeLast passes over it.
 */
package util.pool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedLinkedMap<K extends Poolable, V> {
    public final LinkedEntry<K, V> head = new LinkedEntry<>();
    public final Map<K, LinkedEntry<K, V>> keyToList = new HashMap<>();

    @Nullable
    public V get(final K pKey) {
        // A missing key gets an empty entry, so the access still counts for ordering, and the
        // result is null. When the key exists, the map keeps the key it already stored and clears
        // the one passed in.
        LinkedEntry<K, V> entry = keyToList.get(pKey);

        if (entry == null) {
            entry = new LinkedEntry<>(pKey);
            keyToList.put(pKey, entry);
        } else {
            pKey.clear();
        }

        moveToHead(entry);
        return entry.removeLast();
    }

    public final void moveToHead(final LinkedEntry<K, V> pEntry) {
        // A detached entry points to itself, so unlinking it first changes nothing and lets this
        // method handle new and already linked entries alike.
        unlink(pEntry);

        pEntry.prev = head;
        pEntry.next = head.next;

        link(pEntry);
    }

    public static <K, V> void unlink(final LinkedEntry<K, V> pEntry) {
        final var prev = pEntry.prev;

        prev.next = pEntry.next;
        pEntry.next.prev = prev;
    }

    public static <K, V> void link(final LinkedEntry<K, V> pLinkedEntry) {
        pLinkedEntry.next.prev = pLinkedEntry;
        pLinkedEntry.prev.next = pLinkedEntry;
    }

    public final void addToHead(final LinkedEntry<K, V> pEntry) {
        unlink(pEntry);

        // Puts the entry just before the sentinel, which is the first place removeLast looks.
        pEntry.prev = head.prev;
        pEntry.next = head;

        link(pEntry);
    }

    public void put(final K pKey, final V pValue) {
        LinkedEntry<K, V> entry = keyToList.get(pKey);

        if (entry == null) {
            entry = new LinkedEntry<>(pKey);
            addToHead(entry);
            keyToList.put(pKey, entry);
        } else {
            pKey.clear();
        }

        entry.add(pValue);
    }

    /**
     * Walks the entries backwards from the head and removes and returns a value of the first
     * entry that still holds one, or null if none does.
     */
    @Nullable
    public V removeLast() {
        // unlink leaves current's own prev pointer intact, so the loop can still step backward
        // after dropping an empty entry.
        for (var current = head.prev; !current.equals(head); current = current.prev) {
            final var removed = current.removeLast();

            if (removed != null) {
                return removed;
            } else {
                // The entry is empty: drop it and release its key.
                unlink(current);
                keyToList.remove(current.key);
                current.key.clear();
            }
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {
        final var result = new StringBuilder();

        result.append("GroupedLinkedMap( ");

        var hadAtLeastOneItem = false;

        for (var current = head.next; !current.equals(head); current = current.next) {
            hadAtLeastOneItem = true;
            result.append('{');
            result.append(current.key);
            result.append(':');
            result.append(current.size());
            result.append("}, ");
        }

        if (hadAtLeastOneItem) {
            // Strips the trailing ", " so the output reads like "GroupedLinkedMap( {k:2}, {j:1}
            // )".
            result.delete(result.length() - 2, result.length());
        }

        result.append(" )");

        return result.toString();
    }

    public static class LinkedEntry<K, V> {
        public final K key;

        public LinkedEntry<K, V> next = this;

        public LinkedEntry<K, V> prev = this;

        @Nullable
        public List<V> values;

        /**
         * The sentinel head is built with this constructor and has a null key.
         */
        public LinkedEntry() {
            this(null);
        }

        public LinkedEntry(final K pKey) {
            key = pKey;
        }

        public void add(final V pValue) {
            if (values == null) {
                values = new ArrayList<>();
            }

            values.add(pValue);
        }

        @Nullable
        public V removeLast() {
            final var size = size();

            // Values come back last in, first out.
            return size > 0 ? values.remove(size - 1) : null;
        }

        public int size() {
            return values != null ? values.size() : 0;
        }
    }
}
