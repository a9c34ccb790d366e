/*
 * Every lookup re-reads and re-parses the stored JSON, with no caching; missing settings, missing
 * JSON or a null parse result all yield an empty list, so both finders then return null.
 */
package connect.login

import com.google.gson.Gson

/**
 * Reads the group contexts stored as JSON in the login settings.
 */
object ContextRepository {
    fun getCurrentContext(): GroupContext? = getContexts().find { it.current }
    fun getContexts(): List<GroupContext> {
        val settings = ConnectLoginSettings.getInstance() ?: return emptyList()
        val json = settings.getContextsJson() ?: return emptyList()
        val gson = Gson()
        val items = gson.fromJson(json, Array<GroupContext>::class.java) ?: return emptyList()
        return items.toList()
    }
    fun findContext(contextId: String): GroupContext? = getContexts().find { it.contextId == contextId }
}
