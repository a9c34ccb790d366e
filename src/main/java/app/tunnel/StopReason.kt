package app.tunnel

/**
 * Reason why the tunnel was stopped
 *
 */
enum class StopReason(val value: String) {
    /** 
     * Default 
     */
    CLOSED("closed"),

    /**
     * Tunnel was paused
     */
    PAUSED("paused")
}
