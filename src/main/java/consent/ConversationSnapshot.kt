package consent

/**
 * A captured conversation handed to the consent flow.
 */
class ConversationSnapshot(
    val identity: ConversationIdentity,
    val capturedAtMs: Long,
    /** The captured messages. */
    val messages: List<ConversationMessage>,
    /** Match id; null when no match fired. */
    val matchId: String? = null,
    /** Total number of messages observed. Zero means "not reported". */
    val totalObserved: Int = 0,
)
