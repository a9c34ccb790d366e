/*
 * Thrown when whether a number is an emergency number could not be decided (no app context, or
 * the platform query failed); the message says why.
 */
package com.lantavia.lambada.shared.phone.utils

class FailEmergencyCheckException(message: String? = null) : Exception(message)
