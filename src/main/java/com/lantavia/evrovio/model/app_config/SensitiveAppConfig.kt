/*
 * The values the host application hands over at start and keeps out of config.json: the Firebase
 * id and the client id passed to the SDK init. Dart reads it as JSON through
 * getSensitiveAppConfig.
 */
package com.lantavia.evrovio.model.app_config

data class SensitiveAppConfig(
    val firebaseId: String,
    val clientId: String
)
