/*
 * Keeps the latest Context and tells every registered listener each time one is attached.
 * clearContext informs no listener. Listeners are held in a copy-on-write set, and the context
 * field is volatile.
 */
package app.contextholder

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {
    @Volatile
    var context: Context? = null
        private set
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    /**
     * A listener added while a context is set is called right away with that context.
     */
    fun addListener(listener: ContextListener) {
        context?.let { listener.onContextAttached(it) }
        listeners.add(listener)
    }

    fun clearContext() {
        context = null
    }

    fun attachContext(context: Context) {
        this.context = context
        listeners.forEach { it.onContextAttached(context) }
    }

    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }
}
