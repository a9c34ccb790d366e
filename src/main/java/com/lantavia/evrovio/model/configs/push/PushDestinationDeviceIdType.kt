/*
 * Lists the push destination device id kinds with their string forms, all or mgmt.
 */
package com.lantavia.evrovio.model.configs.push

enum class PushDestinationDeviceIdType(val type: String) {
    all("all"),
    mgmt("mgmt")
}
