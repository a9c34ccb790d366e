/*
 * An SMS whose URLs were checked: where it came from, its text, its direction and SIM slot, the
 * verdict for the whole message and for each URL, and the SMS clustering result when the cloud
 * gave one.
 */
package com.lantavia.zenlavex.sdk.commands

data class SMSAlert(
    val packageName: String,
    val smsBody: String,
    val smsAddress: String,
    val appCategory: AppCategory,
    val isClean: Boolean,
    val emitTime: Long,
    val smsType: SMSType,
    val simSlot: Int?,
    val urls: List<URLAlert>,
    val isDetectedBySMSClustering: Boolean,
    val smsClusteringResponse: String?,
    val isRCS: Boolean,
)
