/*
 * Converts between byte arrays and lowercase hex strings, using two characters per byte.
 * bytesToHex formats each byte through byteToHex, and hexToBytes reads the same pairs back.
 */
package app.autofill4

object HexCodec {

    /**
     * Converts a single byte to its two-character hexadecimal representation.
     *
     * Example: 0x0A -> "0a"
     */
    fun byteToHex(b: Byte) =
        String.format("%02x", b)

    /**
     * Converts a hexadecimal [String] to a byte array.
     *
     * @param str Hexadecimal string to convert. Must have even length and contain valid hex digits.
     * @return A byte array if the input is valid, or `null` if the input is `null`, blank,
     * or has an odd length.
     */
    fun hexToBytes(str: String?): ByteArray? {
        if (str.isNullOrBlank() || str.length % 2 != 0) {
            return null
        }
        val len = str.length / 2
        val bytes = ByteArray(len)
        for (i in 0 until len) {
            val index = i * 2
            // Each two-character pair is parsed as a value from 0 to 255 and then narrowed to a
            // signed byte. For example, "0a" becomes 10 and "ff" becomes -1.
            bytes[i] = str.substring(index, index + 2).toInt(16).toByte()
        }
        return bytes
    }

    /**
     * Converts a byte array to a lowercase hexadecimal string.
     *
     * @param bytes Byte array to convert. Can be null or empty.
     * @return A hexadecimal string representation of the bytes(an empty string
     * if [bytes] is null or empty).
     */
    fun bytesToHex(bytes: ByteArray?): String {
        // Null and empty input both give "". Otherwise each byte becomes two digits, so the bytes
        // 10 and -1 give "0aff".
        return if (bytes == null || bytes.isEmpty()) "" else bytes.joinToString("") { byteToHex(it) }
    }

}
