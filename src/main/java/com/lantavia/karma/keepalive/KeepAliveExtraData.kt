/*
 * Extra fields a product or an integrator adds to every keep-alive event; values are sent as
 * their text.
 */
package com.lantavia.karma.keepalive

data class KeepAliveExtraData(val extraData: Map<String, Any>? = null)
