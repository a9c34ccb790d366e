/*
 * Holds an optional hook that receives an instance when it is closed.
 */
package app.koin.definition

data class Callbacks<T>(val onClose: ((T) -> Unit)? = null)
