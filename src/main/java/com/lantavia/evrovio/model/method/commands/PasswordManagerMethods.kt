/*
 * Names the two commands for scheduling and cancelling password manager migration reminders, with
 * NOT_SUPPORTED for unknown names.
 */
package com.lantavia.evrovio.model.method.commands

enum class PasswordManagerMethods(val methodName:String) {
    SCHEDULE_MIGRATION_REMINDER("schedulePasswordManagerMigrationReminder"),
    CANCEL_SCHEDULED_MIGRATION_REMINDERS("cancelScheduledPasswordManagerMigrationReminders"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Only the two exact strings above resolve to real constants.
         */
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
