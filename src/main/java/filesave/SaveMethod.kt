/*
 * Names each way of saving a file by a string key, so a plain method name can be turned back into
 * its enum constant.
 */
package filesave

enum class SaveMethod(val methodName: String) {
    SAVE_FILE_TO_DOWNLOADS_WITH_MEDIA_STORE("saveFileToDownloadsWithMediaStore");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unknown name returns null.
         */
        fun findByMethodName(methodName: String?): SaveMethod? {
            // look by method name
            for (method in SaveMethod.values()) {
                if (method.methodName == methodName) {
                    return method
                }
            }
            // nothing found
            return null
        }
    }
}
