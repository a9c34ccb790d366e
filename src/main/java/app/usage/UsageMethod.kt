/*
 * Maps method-channel names to the supported usage operations.
 */
package app.usage

enum class UsageMethod(val methodName: String) {
    GET_USAGE_STATS("getUsageStats");

    companion object {
        /**
         * Null or unrecognized names give null.
         */
        fun fromMethodName(name: String?) = name?.let { values().find { it.methodName == name } }
    }
}
