/*
 * Holds one group context whose properties are bound to serialized keys through SerializedName, each
 * starting at null, false or Long.MIN_VALUE until a value is set; toString prints every field,
 * private ones included, one per tab-indented line.
 */
package connect.login

import com.google.gson.annotations.SerializedName

class GroupContext {
    @SerializedName("context_id") val contextId: String? = null

    @SerializedName("group_label") val groupLabel: String? = null

    @SerializedName("group_id") private var groupId: String? = null

    @SerializedName("group_type") val groupType: String? = null

    @SerializedName("role") val role: String? = null

    /**
     * ContextRepository.getCurrentContext returns the first stored context whose current flag is
     * true.
     */
    @SerializedName("current") val current: Boolean = false
    @SerializedName("invite_accepted") private var inviteAccepted: Boolean = false
    @SerializedName("member_label") private var memberLabel: String? = null
    @SerializedName("subscriptions") private var subscriptions: List<Any>? = null
    @SerializedName("created") private var created: Long = Long.MIN_VALUE

    override fun toString(): String {
        return "\n\t context_id: $contextId" +
                "\n\t group_label: $groupLabel" +
                "\n\t group_id: $groupId" +
                "\n\t group_type: $groupType" +
                "\n\t role: $role" +
                "\n\t current: $current" +
                "\n\t inviteAccepted: $inviteAccepted" +
                "\n\t created: $created" +
                "\n\t memberLabel: $memberLabel" +
                "\n\t subscriptions: $subscriptions"
    }
}
