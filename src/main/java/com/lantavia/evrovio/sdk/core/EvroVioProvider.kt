/*
 * Holds the SDK's process-wide state: the application context, partner and app identifiers, and an
 * optional EvroVioConfig. setData must run before context is read, since the lateinit field throws
 * until assigned; the other values stay null until then.
 */
package com.lantavia.evrovio.sdk.core

import android.annotation.SuppressLint
import android.content.Context

import connect.login.ConnectSessionState

@SuppressLint("StaticFieldLeak")
internal object EvroVioProvider {
    private var mConfig: EvroVioConfig? = null
    private lateinit var mContext: Context

    val context: Context
        get() = mContext
    var partnerId: String? = null
        private set
    var appId: String? = null
        private set
    var senderId: String? = null
        private set
    var nimbusClientId: String? = null
        private set

    val config: EvroVioConfig?
        get() {
            return mConfig
        }

    /**
     * Strips the partner prefix and its dot: partnerId ab and appId ab.cd give substring(2) = .cd,
     * then cd; with no partnerId one leading character is dropped.
     */
    val shortAppId: String?
        get() = appId?.substring(partnerId?.length ?: 1)?.removePrefix(".")

    /**
     * A null appId compares null to false, so the result is false.
     */
    val isBdProduct: Boolean
        get() = appId?.contains("epaasandroid") == false

    fun setConfig(config: EvroVioConfig) {
        mConfig = config
    }

    fun setData(
        context: Context,
        partnerId: String,
        appId: String,
        senderId: String?,
        nimbusClientId: String
    ) {
        this.mContext = context
        this.partnerId = partnerId
        this.appId = appId
        this.senderId = senderId
        this.nimbusClientId = nimbusClientId
    }

    val deviceId: String?
        get() = ConnectSessionState.getDeviceId()

    /**
     * Provide the foreground notification from the config, or the default one when none is set
     */
    val evroVioForegroundNotification: EvroVioForegroundNotification
        get() = config?.foregroundNotification ?: EvroVioForegroundNotification.defaultNotification
}
