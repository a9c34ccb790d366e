/*
 * Maps method-channel call names to the notification actions this plugin answers; a null or
 * unmatched name yields null.
 */
package notifications2

enum class NotificationMethod(val methodName: String) {
    READY_TO_HANDLE_NOTIFICATIONS_PAYLOADS("readyToHandleNotificationsPayloads");

    companion object {
        fun findByMethodName(methodName: String?): NotificationMethod? {
            return methodName?.let {
                return NotificationMethod.values().firstOrNull { it.methodName == methodName }
            }
        }
    }
}
