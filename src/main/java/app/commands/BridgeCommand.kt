/*
 * Maps bridge method-name strings to their enum constants.
 */
package app.commands

/**
 * Constants defining the available bridge commands
 */
enum class BridgeCommand(val methodName: String) {
    SHOW_TOAST("showToast"),
    GOOGLE_SIGN_IN("getGoogleCredentialsAndroid"),
    GET_EXTERNAL_STORAGE_PUBLIC_DIRECTORY("getExternalStoragePublicDirectory");

    companion object {
        /**
         * Get a command by its method name string
         * @param name Method name to look up
         * @return The matching BridgeCommand or null if not found
         */
        fun fromMethodName(name: String?): BridgeCommand? {
            // A null name returns null without searching. Otherwise a linear, case-sensitive scan
            // of entries returns the first exact match, so an unknown name also yields null.
            return name?.let { methodName ->
                entries.find { it.methodName == methodName }
            }
        }
    }
}
