/*
 * Base for list iterators that refuse insertion and replacement: subclasses supply traversal
 * through AbstractListIterator, while add and set are final here and always throw
 * UnsupportedOperationException, so no subclass can turn them back on.
 */
package maps.model.delegate;

import java.util.ListIterator;

/*
 * Convenience class to create an immutable ListIterator.
 */
public abstract class ImmutableListIterator extends AbstractListIterator implements ListIterator {
    /**
     * {@code ListIterator.add()} not supported for this ListIterator.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    @Deprecated
    public final void add(Object object) {
        // Throws whatever the argument is, null included, and never changes the underlying list.
        throw new UnsupportedOperationException();
    }

    /**
     * {@code ListIterator.set()} not supported for this ListIterator.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    @Deprecated
    public final void set(Object object) {
        throw new UnsupportedOperationException();
    }
}
