package consent

import packages.PackageId

/**
 * Who the conversation is with. [rawPhoneNumber] is null when there is no
 * phone number to key on; the channel is then keyed on [displayName] (see
 * [ConversationKeys]).
 *
 * [isContact] is whether this is a saved-contact channel (null = not
 * determined).
 */
class ConversationIdentity(
    val packageName: PackageId,
    val displayName: String,
    val rawPhoneNumber: String?,
    /** Stable identity of the conversation; empty when there is none. */
    val conversationUuid: String,
    /** How many of this conversation's collected messages were already known at capture. */
    val knownMessageCount: Int,
    val isContact: Boolean? = null,
)
