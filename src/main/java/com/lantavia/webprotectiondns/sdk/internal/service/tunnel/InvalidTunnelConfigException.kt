/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package com.lantavia.webprotectiondns.sdk.internal.service.tunnel

class InvalidTunnelConfigException(message: String) : RuntimeException(message)
