/*
 * Holds one selector as read from a method-channel map, with each field filled from the key named
 * in SerializedName, and converts it into the domain Selector.
 */
package autofill3

import com.lantavia.loki_mobile_plugin.domain.model.autofill.Selector
import com.lantavia.loki_mobile_plugin.domain.model.autofill.SelectorData
import com.google.gson.annotations.SerializedName

data class MethodChannelSelector(
    @field:SerializedName("url")
    private val url: String,
    @field:SerializedName("username")
    private val username: List<String>?,
    @field:SerializedName("password")
    private val password: List<String>?,
) {
    /**
     * Null username or password lists are passed through unchanged.
     */
    fun toSelector() = Selector(
        url = url,
        selectorData = SelectorData(
            username = username,
            password = password,
        )
    )
}
