/*
 * A paired Bluetooth device by name and address; trusted when Smart Unlock accepts it.
 */
package com.lantavia.applock.sdk.commands

data class BluetoothDevice(
    val name: String?,
    val address: String,
    val trusted: Boolean = false
)
