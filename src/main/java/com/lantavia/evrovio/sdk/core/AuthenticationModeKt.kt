/*
 * Defines the default authentication mode and two JWT checks. For REMOTE both checks return false,
 * so REMOTE neither forces nor skips JWT.
 */
@file:JvmName("AuthenticationModeKt")

package com.lantavia.evrovio.sdk.core

val DEFAULT_AUTHENTICATION_MODE = AuthenticationMode.NIMBUS_TOKEN

/**
 * Returns true if the current mode forces JWT usage.
 */
val AuthenticationMode.forceJwt get() = this == AuthenticationMode.JWT

/**
 * Returns true if the current mode skips JWT usage.
 */
val AuthenticationMode.skipJwt get() = this == AuthenticationMode.NIMBUS_TOKEN
