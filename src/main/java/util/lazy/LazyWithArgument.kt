/*
 * Holds one value built on first request from an argument, using double-checked locking. A
 * volatile read serves later calls without locking, and only the first successful caller's
 * argument decides the value; arguments passed afterwards are ignored.
 */
package util.lazy

/**
 * Represents a value with lazy initialization, where the initialization requires an argument.
 *
 * @param creator Lambda function that creates the value.
 * @param T Type of the lazy-initialized value.
 * @param A Type of the argument required for initialization.
 */
internal open class LazyWithArgument<T, A>(creator: (A) -> T) {

    @Volatile
    private var instance: T? = null
    private var creator: ((A) -> T)? = null

    init {
        this.creator = creator
    }

    /**
     * Gets the lazy value with an argument.
     *
     * @param arg Argument for initializing the lazy value.
     * @return The lazy value of type [T].
     */
    fun getInstance(arg: A): T {
        if (instance != null) return instance!!
        return synchronized(this) {
            if (instance == null) {
                instance = creator!!(arg)
                // Dropping the lambda after creation lets it and anything it captured be
                // collected.
                creator = null
            }
            instance as T
        }
    }
}
