/*
 * The kind of transport behind the default network, as NetworkBridge reports it: NONE when there
 * is no internet, OTHER for an internet network that is none of Wi-Fi, cellular or Ethernet.
 */
package network

enum class NetworkType { NONE, WIFI, MOBILE, ETHERNET, OTHER }
