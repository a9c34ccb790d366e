/*
 * The data of a password manager migration reminder: the migration deadline as Dart gave it.
 */
package com.lantavia.evrovio.model.notifications

data class PasswordManagerMigrationNotificationPayload(
    val deadline: String
)
