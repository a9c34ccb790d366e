/*
 * Computes the set of feature names that the device's subscriptions unlock and pushes it to
 * registered modules only when it changes. updateFeaturesState calls getAllFeatures, which merges
 * two sources. The first is getEvroVioFeatures, which maps each validly subscribed short app id to a
 * fixed feature list and picks the lite or full variant for apps with levels. The second is the
 * feature list carried by each valid subscription. The result is compared with cachedFeatures and,
 * if it differs, sent through ModulesManager. clearFeatures empties the cache, disposes modules
 * and clears EvroVioSettings, so the next update is sent again.
 */
package com.lantavia.evrovio.sdk.core

import com.bd.android.connect.subscriptions.SubscriptionService
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.cloudcomm.SubscriptionApi
import logging.Logger

object FeaturesManager {
    private const val TAG = "FeaturesManager"

    const val FEATURE_VPN_FULL = "vpn_full"
    const val FEATURE_VPN_LITE = "vpn_lite"
    const val FEATURE_NCC_FULL = "ncc_full"
    const val FEATURE_NCC_LITE = "ncc_lite"
    const val FEATURE_PASS_MANAGER = "passmanager"
    const val FEATURE_SECURE_PASS = "securepass"
    const val FEATURE_DIP_FULL = "dip_full"
    const val FEATURE_DIP_LITE = "dip_lite"

    const val FEATURE_SECURITY = "security"
    const val FEATURE_APP_LOCK = "applock"
    const val FEATURE_SCAM_ALERT = "scam_alert"
    const val FEATURE_ANTITHEFT = "antitheft"
    const val FEATURE_APP_ANOMALY = "app_anomaly"
    const val FEATURE_CHAT_PROTECTION = "chat_protection"
    const val FEATURE_CHAT_AI = "chat_ai"
    const val FEATURE_CALL_BLOCKING = "call_blocking"
    const val FEATURE_ACC_PRIVACY = "acc_privacy"
    const val FEATURE_ANTIMALWARE = "antimalware"
    const val FEATURE_CALENDAR_PROTECTION = "calendar_protection"
    const val FEATURE_SCAM_COPILOT = "scamcopilot"
    const val FEATURE_SCAM_RADAR = "scam_radar"
    
    const val LEVEL_NAME_BASIC = "basic"
    const val LEVEL_NAME_PREMIUM = "premium"

    const val APP_ID_BMS = "bms"
    const val APP_ID_SENIOR_ASSIST = "seniorassist"
    const val APP_ID_PASS_MANAGER = "passmanager"
    const val APP_ID_SECURE_PASS = "securepass"
    const val APP_ID_DATAPRIVACY = "dataprivacy"

    // Level based features (only lite and full)
    const val APP_ID_VPN = "vpn"
    const val APP_ID_NCC = "nccparental"

    /**
     * Holds the last set sent to modules. Because an empty result equals an empty cache, an update
     * after clearing sends nothing when no feature is active.
     */
    var cachedFeatures = emptySet<String>()

    /**
     * For these apps the subscription level, not the whole list in appsFeatures, decides which
     * single feature is granted.
     */
    private val appsWithLevels =
        listOf(APP_ID_VPN, APP_ID_NCC)

    /**
     * Keyed by short app id (partner prefix removed). The same feature can appear under several
     * apps, and getEvroVioFeatures merges them into one set.
     */
    private val appsFeatures =
        mapOf(
            APP_ID_BMS to listOf(
                FEATURE_SECURITY,
                FEATURE_ACC_PRIVACY,
                FEATURE_SCAM_ALERT,
                FEATURE_ANTITHEFT,
                FEATURE_APP_LOCK,
                FEATURE_APP_ANOMALY,
                FEATURE_CHAT_PROTECTION,
                FEATURE_CALL_BLOCKING,
                FEATURE_DIP_LITE,
                FEATURE_DIP_FULL
            ),
            APP_ID_NCC to listOf(FEATURE_NCC_FULL, FEATURE_NCC_LITE),
            APP_ID_VPN to listOf(FEATURE_VPN_FULL, FEATURE_VPN_LITE),
            APP_ID_SENIOR_ASSIST to listOf(
                FEATURE_SECURITY,
                FEATURE_SCAM_ALERT,
                FEATURE_APP_ANOMALY,
                FEATURE_CHAT_PROTECTION
            ),
            APP_ID_PASS_MANAGER to listOf(FEATURE_PASS_MANAGER),
            APP_ID_SECURE_PASS to listOf(FEATURE_SECURE_PASS),
            APP_ID_DATAPRIVACY to listOf(FEATURE_DIP_LITE, FEATURE_DIP_FULL)
        )

    private fun appHasLevels(appId: String): Boolean =
        appsWithLevels.contains(appId)

    /**
     * A missing subscription, app params or level gives false; only the exact string "premium"
     * counts.
     */
    private fun isFull(fullAppId: String): Boolean {
        val levelName =
            SubscriptionApi.getSubscription(fullAppId)?.appParams?.level
        return levelName == LEVEL_NAME_PREMIUM
    }

    private fun isLite(fullAppId: String): Boolean {
        val levelName =
            SubscriptionApi.getSubscription(fullAppId)?.appParams?.level
        return levelName == LEVEL_NAME_BASIC
    }

    fun clearCachedFeatures() {
        cachedFeatures = emptySet()
    }

    /**
     * Locks on the object, so two clearFeatures calls cannot interleave. The cache is emptied
     * first so that a later updateFeaturesState resends the current set to the freshly disposed
     * modules.
     */
    @Synchronized
    fun clearFeatures() {
        clearCachedFeatures()
        ModulesManager.sendDisposeEvent()
        EvroVioSettings.clear()
        com.bd.android.shared.logging.FileLogging.logToFile("Features cleared")
    }

    /**
     * Before SubscriptionService is initialized every subscription counts as invalid, so no
     * features are granted; otherwise the status must equal exactly 2000.
     */
    private fun isValidSubscription(fullAppId: String): Boolean {
        if (!SubscriptionService.isInitialized()) return false
        return SubscriptionService.getInstance().getSubscriptionStatus(fullAppId) == 2000
    }

    /**
     * Drops partnerId plus one separator character: with partnerId "p1", "p1.vpn" starts at index
     * 3 and gives "vpn". With no partnerId the id is returned unchanged.
     */
    fun extractShortAppId(appId: String): String {
        val partnerId = EvroVioProvider.partnerId
        return appId.substring(partnerId?.length?.plus(1) ?: 0, appId.length)
    }

    /**
     * Returns short app ids, not full ones, and an empty set for a feature that no app lists.
     */
    fun getAppIdsForFeature(feature: String): Set<String> =
        appsFeatures.filter { it.value.contains(feature) }.keys

    fun getEvroVioFeatures(): Set<String> {
        val featuresList: MutableSet<String> = mutableSetOf()
        val appIdList =
            SubscriptionService.getInstance().getAppIds()
        val partnerId = EvroVioProvider.partnerId

        appIdList.forEach { fullAppId ->
            if (fullAppId.isNullOrEmpty() || fullAppId.startsWith("$partnerId.$partnerId")) return@forEach

            val appId = extractShortAppId(fullAppId)
            val isValidSubscription = isValidSubscription(fullAppId)
            // An invalid subscription or a short id missing from appsFeatures contributes no
            // features at all.
            val features: Collection<String> =
                if (isValidSubscription) appsFeatures[appId] ?: emptySet() else emptySet()

            // For apps with levels the listed entries only gate the call, and the level picks
            // which variant is added; repeating the call for each entry adds nothing new because
            // the result is a set.
            features.forEach { f ->
                if (appHasLevels(appId))
                    updateFeaturesByLevel(fullAppId, appId, featuresList)
                else
                    featuresList.add(f)
            }
        }

        Logger.info("[getEvroVioFeatures] Features list: $featuresList")
        return featuresList
    }

    /**
     * Adds the lite or full feature of an app with levels, based on the subscription level
     * ("basic" for lite, "premium" for full); a full feature replaces the lite one.
    */
    private fun updateFeaturesByLevel(
        appId: String,
        shortAppId: String,
        features: MutableSet<String>
    ) {
        // Lite is checked first, and isFull is asked only when the level is not "basic". A level
        // that is neither adds nothing. With two VPN subscriptions, premium then basic leaves only
        // vpn_full; basic then premium first adds vpn_lite, then swaps it for vpn_full.
        val lite = isLite(appId)

        when (shortAppId) {
            APP_ID_NCC -> {
                if (lite) {
                    if (!features.contains(FEATURE_NCC_FULL))
                        features.add(FEATURE_NCC_LITE)

                } else if (isFull(appId)) {
                    if (features.contains(FEATURE_NCC_LITE)) features.remove(
                        FEATURE_NCC_LITE
                    )
                    features.add(FEATURE_NCC_FULL)
                }
            }
            APP_ID_VPN -> {
                if (lite) {
                    if (!features.contains(FEATURE_VPN_FULL))
                        features.add(FEATURE_VPN_LITE)

                } else if (isFull(appId)) {
                    if (features.contains(FEATURE_VPN_LITE)) {
                        features.remove(FEATURE_VPN_LITE)
                    }
                    features.add(FEATURE_VPN_FULL)
                }
            }
        }

    }

    /**
     * Get features list for all apps
     */
    fun getAllFeatures(): Set<String> {
        val featuresList: MutableSet<String> = mutableSetOf()
        // Table-based features come first; the subscription feature lists below can only add to
        // them.
        featuresList.addAll(getEvroVioFeatures())

        // Without this check the second source is skipped, and only what getEvroVioFeatures found is
        // returned.
        if (SubscriptionService.isInitialized()) {
            val appIdList =
                SubscriptionService.getInstance()?.getAppIds()
            appIdList?.forEach { fullAppId ->
                val isValidSubscription = isValidSubscription(fullAppId)
                if (isValidSubscription)
                    featuresList.addAll(
                        SubscriptionApi.getSubscription(fullAppId)?.features ?: emptySet()
                    )
            }
        }
        return featuresList
    }

    /**
     * Send update to all modules if the features list has changed
     */
    fun updateFeaturesState() {
        val features = getAllFeatures()
        // Set equality compares contents, so a set with the same names does not notify modules
        // again.
        if (cachedFeatures != features) {
            Logger.info("Updating features state with features:$features")
            FileLogging.logToFile("Updated features: $features")
            // The cache is updated before listeners run, so a listener that calls
            // updateFeaturesState again sees no change and does not loop.
            cachedFeatures = features
            ModulesManager.sendOnFeaturesUpdated(features)
        }
    }
}
