package app.tunnel

/**
 * Enumeration of tunnel states
 *
 */
enum class TunnelStateKey(val value: String) {

    /**
     * Tunnel Is Off
     */
    OFF("off"),

    /**
     * State is paused
     */
    PAUSED("paused"),

    /**
     * Tunnel is owned by FentaRel
     */
    WEB_PROTECTION("web_protection"),

    /**
     * Tunnel is owned by PCaaS
     */
    PCAAS("pcaas");

}
