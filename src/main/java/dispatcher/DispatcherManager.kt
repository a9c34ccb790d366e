/*
 * The coroutine dispatchers and the shared scope of the password manager, made once by Koin: the
 * default (CPU) dispatcher, the IO dispatcher, the main dispatcher and a scope whose coroutines
 * start on the main thread. Work that only says "background" or "the dispatcher" runs on the
 * default or IO dispatcher, and callbacks go back to the main one.
 */
package dispatcher

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class DispatcherManager(
    private val defaultDispatcher: CoroutineDispatcher,
    val io: CoroutineDispatcher,
    val main: CoroutineDispatcher,
    val scope: CoroutineScope,
) {
    /** Dispatcher of the autofill work: the IO one. */
    @get:JvmName("dispatcher")
    val dispatcher: CoroutineDispatcher
        get() = io

    fun scope(): CoroutineScope = scope

    fun defaultDispatcher(): CoroutineDispatcher = defaultDispatcher

    fun backgroundDispatcher(): CoroutineDispatcher = defaultDispatcher

    fun io(): CoroutineDispatcher = io

    fun ioDispatcher(): CoroutineDispatcher = io

    fun getDispatcher(): CoroutineDispatcher = io

    fun mainDispatcher(): CoroutineDispatcher = main

    fun callbackDispatcher(): CoroutineDispatcher = main
}
