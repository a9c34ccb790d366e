/*
 * Contract for storing and retrieving a nullable Android Context.
 */
package app.context

import android.content.Context

interface ContextHolder {
    fun setContext(ctx: Context?)
    fun getContext(): Context?
}
