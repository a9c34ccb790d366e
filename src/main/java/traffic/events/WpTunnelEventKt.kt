/*
 * A null receiver returns null without parsing; any other string is passed to
 * WpTunnelEvent.fromJson.
 */
package traffic.events

fun String?.parseEvent(): WpTunnelEvent? = this?.let { WpTunnelEvent.fromJson(it) }
