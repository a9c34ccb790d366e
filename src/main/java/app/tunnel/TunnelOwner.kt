package app.tunnel

/**
 * Specifies which module is currently handling the VPN tunnel.
 *
 */
enum class TunnelOwner {
    /** Web protection tunnel */
    WEB_PROTECTION,

    /** PCAAS tunnel */
    PCAAS
}
