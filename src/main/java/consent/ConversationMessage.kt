/*
 * Describes one captured message: who sent it, its displayed text, its capture and shown send
 * times, and, for attachments, the file or voice details whose meaning depends on kind.
 */
package consent

/**
 * One message in a collected conversation.
 */
class ConversationMessage(
    /** Message body as displayed. */
    val text: String?,
    /** Sent or received relative to the user. */
    val direction: Direction,
    /** Capture time (epoch ms). */
    val timestampMs: Long,
    /** The message's own send time as shown; null where not available. */
    val hour: String?,
    /** Text vs file vs voice. Payload is carried by the file/voice fields below. */
    val kind: MessageKind,
    /** File name, e.g. "tax_return_2026.pdf". */
    val fileName: String?,
    /** File-type badge, e.g. "PDF". */
    val fileType: String?,
    /** Size string, e.g. "1.4 MB". */
    val fileSize: String?,
    /** Whether this file is a recorded voice note. */
    val voiceNote: Boolean,
    /** Recording length in seconds when known. */
    val durationSeconds: Int?,
) {
    /** Whether the user sent this message or received it. */
    enum class Direction { SENT, RECEIVED, UNKNOWN }

    /** The three message shapes: plain text, a file attachment, or a voice recording. */
    enum class MessageKind {
        /**
         * TEXT messages carry their content in text rather than the file fields.
         */
        TEXT,
        FILE,
        VOICE,
    }
}
