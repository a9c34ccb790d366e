/*
 * Reads a DNS message in wire format (RFC 1035) far enough for a log line: the header (id, flags,
 * response code, section counts) and the questions (name, type, class). Compressed names are
 * followed; a message cut short gives what was read before the end.
 */
package net.dns

object DnsParser {

    data class Question(val name: String, val type: Int, val dnsClass: Int)

    data class Message(
        val id: Int,
        val isResponse: Boolean,
        val opcode: Int,
        val rcode: Int,
        val questionCount: Int,
        val answerCount: Int,
        val authorityCount: Int,
        val additionalCount: Int,
        val questions: List<Question>
    )

    fun parse(bytes: ByteArray): Message {
        if (bytes.size < 12) {
            return Message(0, false, 0, 0, 0, 0, 0, 0, emptyList())
        }
        val flags = u16(bytes, 2)
        val qd = u16(bytes, 4)
        val questions = mutableListOf<Question>()
        var p = 12
        try {
            repeat(qd) {
                val (name, next) = readName(bytes, p)
                questions.add(Question(name, u16(bytes, next), u16(bytes, next + 2)))
                p = next + 4
            }
        } catch (e: IndexOutOfBoundsException) {
            // a truncated message keeps the questions read so far
        }
        return Message(
            id = u16(bytes, 0),
            isResponse = flags and 0x8000 != 0,
            opcode = (flags shr 11) and 0x0F,
            rcode = flags and 0x0F,
            questionCount = qd,
            answerCount = u16(bytes, 6),
            authorityCount = u16(bytes, 8),
            additionalCount = u16(bytes, 10),
            questions = questions
        )
    }

    private fun u16(b: ByteArray, p: Int): Int = ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)

    /** The name at p and the offset just after it in the message. */
    private fun readName(b: ByteArray, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        var p = start
        var end = -1
        var jumps = 0
        while (true) {
            val len = b[p].toInt() and 0xFF
            if (len == 0) {
                if (end < 0) end = p + 1
                break
            }
            if (len and 0xC0 == 0xC0) {
                if (end < 0) end = p + 2
                if (++jumps > 64) break
                p = ((len and 0x3F) shl 8) or (b[p + 1].toInt() and 0xFF)
                continue
            }
            labels.add(String(b, p + 1, len, Charsets.UTF_8))
            p += 1 + len
        }
        return labels.joinToString(".", postfix = ".") to end
    }
}
