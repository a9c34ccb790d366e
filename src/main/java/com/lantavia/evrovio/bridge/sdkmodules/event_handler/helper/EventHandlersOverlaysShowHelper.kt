/*
 * Flags shared by the event handlers so that only one overlay dialog of a kind is open at a time.
 */
package com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper

object EventHandlersOverlaysShowHelper {
    @Volatile
    var isZenlaVexLinkAlertOverlayDialogOpened: Boolean = false

    @Volatile
    var isAntimalwareAutoEventsOverlayDialogOpened: Boolean = false
}
