/*
 * Holds one group context whose properties are bound to serialized keys through FieldKey, each
 * starting at null, false or Long.MIN_VALUE until a value is set; toString prints every field,
 * private ones included, one per tab-indented line.
 */
package connect.login

import app.serialization.FieldKey

class GroupContext {
    @FieldKey("context_id") val contextId: String? = null

    @FieldKey("group_label") val groupLabel: String? = null

    @FieldKey("group_id") private var groupId: String? = null

    @FieldKey("group_type") val groupType: String? = null

    @FieldKey("role") val role: String? = null

    /**
     * ContextRepository.getCurrentContext returns the first stored context whose current flag is
     * true.
     */
    @FieldKey("current") val current: Boolean = false
    @FieldKey("invite_accepted") private var inviteAccepted: Boolean = false
    @FieldKey("member_label") private var memberLabel: String? = null
    @FieldKey("subscriptions") private var subscriptions: List<Any>? = null
    @FieldKey("created") private var created: Long = Long.MIN_VALUE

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
