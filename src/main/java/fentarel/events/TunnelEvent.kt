/*
 * Maps between the generic WpTunnelEvent, a name plus a parameter map, and typed event subclasses.
 * Each subclass writes its fields into toMap, toTunnelEvent pairs that map with the enum
 * constant's name, and parse reads the name back to pick the matching subclass factory.
 */
package fentarel.events

import traffic.events.WpTunnelEvent

abstract class TunnelEvent(val event: EventType) {
    enum class EventType {
        OnUdpConnectionOpened,
        OnUdpConnectionClosed,
        OnTcpConnectionOpened,
        OnTcpConnectionClosed,
        OnSocketClosed,
        OnForwardRunningAppName,
        OnConnectionInfoEvent,
        OnBlockDomain
    }

    val eventName: String
        get() = event.name

    abstract fun toMap() : Map<String, Any?>

    fun toTunnelEvent() : WpTunnelEvent {
        return WpTunnelEvent(eventName, toMap())
    }

    companion object {
        /**
         * Names not in the enum yield null here, so the subclass factories that call
         * EventType.valueOf only ever receive known names.
         */
        fun parse(wpTunnelEvent: WpTunnelEvent) : TunnelEvent? {
            return when (wpTunnelEvent.eventName) {
                EventType.OnForwardRunningAppName.name -> ForwardRunningAppEvent.fromTunnelEvent(wpTunnelEvent)

                EventType.OnConnectionInfoEvent.name -> ConnectionInfoEvent.fromTunnelEvent(wpTunnelEvent)

                EventType.OnBlockDomain.name -> BlockDomainEvent.fromTunnelEvent(wpTunnelEvent)

                EventType.OnUdpConnectionOpened.name,
                EventType.OnUdpConnectionClosed.name,
                EventType.OnTcpConnectionOpened.name,
                EventType.OnTcpConnectionClosed.name,
                EventType.OnSocketClosed.name -> RemoteConnectionEvent.fromTunnelEvent(wpTunnelEvent)

                else -> null
            }
        }
    }
}
