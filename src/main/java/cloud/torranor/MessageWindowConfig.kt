/*
 * Carries the message-window sizes and time spans used for filtering, each with a default value.
 * The copy methods build new instances instead of changing this one. Each replaces one group of
 * fields and carries the rest over unchanged.
 */
package cloud.torranor

/**
 * Sliding window configuration for message filtering.
 */
class MessageWindowConfig(
    val minhashWindowMessages: Int = 50,
    val evictedMessagesTolerance: Int = 70,
    val maxSubmittedMessagesPerConversation: Int = 300,
    val newConversationWindowMinutes: Long = 7 * 24 * 60L, // 7 days
    val snapshotMaxMessages: Int = 100,
    val snapshotWindowMinutes: Long = 24 * 60L // 24 hours
) {
    /**
     * Creates a new config with different window parameters.
     */
    fun copyWithWindows(
        minhashWindowMessages: Int,
        evictedMessagesTolerance: Int,
        maxSubmittedMessagesPerConversation: Int,
        newConversationWindowMinutes: Long
    ): MessageWindowConfig {
        // The snapshot fields are copied from this instance, so only the four window values
        // change.
        return MessageWindowConfig(
            minhashWindowMessages,
            evictedMessagesTolerance,
            maxSubmittedMessagesPerConversation,
            newConversationWindowMinutes,
            snapshotMaxMessages,
            snapshotWindowMinutes
        )
    }

    /**
     * Creates a new config with different snapshot parameters.
     */
    fun withSnapshotMaxMessages(snapshotMaxMessages: Int): MessageWindowConfig {
        // The parameter shadows the property, so the new limit is used here. Every other field,
        // snapshotWindowMinutes included, is copied unchanged.
        return MessageWindowConfig(
            minhashWindowMessages,
            evictedMessagesTolerance,
            maxSubmittedMessagesPerConversation,
            newConversationWindowMinutes,
            snapshotMaxMessages,
            snapshotWindowMinutes
        )
    }

    /**
     * DEFAULT is built once, with every constructor default.
     */
    companion object {
        /**
         * Default config with standard values.
         */
        @JvmField
        val DEFAULT = MessageWindowConfig()
    }
}
