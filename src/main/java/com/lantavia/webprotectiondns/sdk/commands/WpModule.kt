/*
 * The FentaRelModule instance the SDK initialised last; null until its init runs.
 */
package com.lantavia.webprotectiondns.sdk.commands

internal var _wpModule: FentaRelModule? = null

internal val wpModule: FentaRelModule?
    get() = _wpModule
