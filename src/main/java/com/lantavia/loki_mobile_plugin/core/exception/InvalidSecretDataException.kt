/*
 * A bare Exception subclass with no message or cause; only its type carries meaning.
 */
package com.lantavia.loki_mobile_plugin.core.exception

class InvalidSecretDataException : Exception()
