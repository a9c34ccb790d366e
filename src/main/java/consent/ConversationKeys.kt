package consent

import boot.NameValidator

/**
 * Produces the channel keys used by [ConsentCache].
 *
 * The key type prefixes the hashed value: `n<HashedNormalizedPhone>` for
 * phone-keyed cases, `a<HashedDisplayName>:<len>` for display-name-keyed
 * cases (composite with the display name's length).
 */
object ConversationKeys {

    /**
     * Build the channel key from a [ConversationIdentity]. Phone-keyed when a
     * [ConversationIdentity.rawPhoneNumber] is present ([normalize] supplies
     * the canonical form); otherwise display-name-keyed.
     */
    fun buildKey(
        identity: ConversationIdentity,
        normalize: (String) -> String,
    ): String =
        identity.rawPhoneNumber
            ?.let { "n${NameValidator.hash(normalize(it))}" }
            ?: "a${NameValidator.hash(identity.displayName)}:${identity.displayName.length}"
}
