/*
 * A bare Exception subclass with no message or cause; callers tell it apart only by type.
 */
package com.lantavia.loki_mobile_plugin.core.exception

class DatastoreNotFoundException : Exception()
