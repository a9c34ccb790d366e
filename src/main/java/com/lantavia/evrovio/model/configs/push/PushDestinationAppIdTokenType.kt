/*
 * Lists the push destination app token kinds; each constant's type holds its lowercase string
 * form.
 */
package com.lantavia.evrovio.model.configs.push

enum class PushDestinationAppIdTokenType(val type: String) {
    all("all"),
    deviceInventory("device_inventory"),
    connectMgmt("connect_mgmt"),
    nccParental("nccparental"),
    nccparentalMgmt("nccparental_mgmt"),
}
