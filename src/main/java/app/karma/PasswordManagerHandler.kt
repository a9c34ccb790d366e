/*
 * Handles migration-reminder calls from a Flutter method channel by passing them to a
 * PasswordManagerNotificationsManager and replying in the same call. Names it does not know return
 * false so another handler can take them. Names it does know always return true, even when the
 * reply is an error.
 */
package app.karma

import com.lantavia.evrovio.framework.PasswordManagerNotificationsManager
import com.lantavia.evrovio.model.method.commands.PasswordManagerMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class PasswordManagerHandler(
    private val notificationsManager: PasswordManagerNotificationsManager
) : MethodCallHandler {
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        val method = PasswordManagerMethods.fromString(call.method)
        if (method === PasswordManagerMethods.NOT_SUPPORTED) {
            return false
        }
        when (method) {
            PasswordManagerMethods.SCHEDULE_MIGRATION_REMINDER -> {
                // Each argument must be present with the exact type; a missing deadline or a
                // number of another type such as Long fails the cast and leads to the
                // invalid-params error below.
                val daysUntilTrigger = call.argument<Any?>("daysUntilTrigger") as? Int
                val notificationId = call.argument<Any?>("notificationId") as? Int
                val deadline = call.argument<Any?>("deadline") as? String

                if (daysUntilTrigger == null || notificationId == null || deadline == null) {
                    result.error("-1", "${method} error - invalid params", null)
                    DebugLogger.e("$PLUGIN_TAG $method", " error - invalid params")
                    // Returns true because the call was recognized and has already been answered
                    // with an error.
                    return true
                }
                try {
                    val r = notificationsManager.scheduleMigrationReminder(
                        notificationId,
                        daysUntilTrigger,
                        deadline,
                    )
                    DebugLogger.i(PLUGIN_TAG, "PasswordManagerRepositoryImpl scheduleMigrationReminder success")
                    // Replies with whatever scheduleMigrationReminder returned.
                    result.success(r)
                } catch (t: Throwable) {
                    DebugLogger.e("$PLUGIN_TAG $method", "failed", t)
                    result.error("-1", "${method} failure - ${t.message}", t)
                }
            }
            PasswordManagerMethods.CANCEL_SCHEDULED_MIGRATION_REMINDERS -> {
                try {
                    notificationsManager.cancelMigrationReminders()
                    result.success(true)
                } catch (t: Throwable) {
                    // Any Throwable from cancelling is logged and returned as an error, with the
                    // message and the throwable attached.
                    DebugLogger.e("$PLUGIN_TAG $method", "failed", t)
                    result.error("-1", "${method} failure - ${t.message}", t)
                }
            }
            // Already excluded by the early return above, so this branch is not reached.
            PasswordManagerMethods.NOT_SUPPORTED -> return false
        }
        return true
    }
}
