package consent

/** An outcome reported for one conversation snapshot. */
internal class ConsentResult(
    val outcome: ConsentOutcome,
    val snapshot: ConversationSnapshot,
)
