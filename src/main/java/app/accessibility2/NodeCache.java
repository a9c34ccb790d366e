/*
 * Remembers the last messages a parser handed on, so a window read again does not queue them a
 * second time. When full, the oldest entry is dropped.
 */
package app.accessibility2;

import androidx.annotation.NonNull;

import java.util.LinkedHashSet;

public class NodeCache {
    public static final int DEFAULT_SIZE = 100;

    public final int maxSize;
    public final LinkedHashSet<MessageNode> nodes = new LinkedHashSet<>();

    public NodeCache() {
        this(DEFAULT_SIZE);
    }

    public NodeCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized boolean contains(@NonNull MessageNode node) {
        return nodes.contains(node);
    }

    public synchronized void add(@NonNull MessageNode node) {
        if (!nodes.add(node)) {
            return;
        }
        while (nodes.size() > maxSize) {
            nodes.remove(nodes.iterator().next());
        }
    }
}
