package util.pool;

/**
 * General purpose array pooling interface.
 *
 * @param <T> The type of array.
 */
public interface ArrayPool<T> {

    /**
     * Returns the size of a single array element.
     */
    int getElementSize();

    /**
     * Returns the length of the given array.
     */
    int getArrayLength(T array);

    /**
     * Allocate an array of the given size, and type.
     */
    T newArray(int length);

    /**
     * Returns the name of this pool.
     */
    String getName();
}
