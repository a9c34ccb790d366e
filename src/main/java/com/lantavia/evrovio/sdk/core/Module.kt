/*
 * A feature module given to the SDK builder; build() calls init() on each module once the SDK is
 * initialized.
 */
package com.lantavia.evrovio.sdk.core

interface Module {
    fun init()
}
