/*
 * Told by ContextHolder of each Context attached to it.
 */
package app.contextholder

import android.content.Context

interface ContextListener {
    fun onContextAttached(context: Context)
}
