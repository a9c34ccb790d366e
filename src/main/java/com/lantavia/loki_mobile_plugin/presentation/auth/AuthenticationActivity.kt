/*
 * The activity a stored login or card suggestion opens before it fills. It asks for the app PIN,
 * or for the master password when no PIN is set or the PIN was forgotten, checking them against
 * the hashes of the loaded autofill structure. Once unlocked it returns the dataset built from the
 * secret in its intent as the autofill authentication result; a dismissed dialog, or a secret that
 * fills nothing, ends it with RESULT_CANCELED.
 */
package com.lantavia.loki_mobile_plugin.presentation.auth

import android.content.Intent
import android.os.Bundle
import android.view.autofill.AutofillManager
import androidx.fragment.app.FragmentActivity
import app.autofill4.buildDataset
import app.koin.KoinBootstrap
import autofill.parsed.ParsedStructureManager
import autofill4.DatasetFactory2
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.GlobalContext

class AuthenticationActivity : FragmentActivity(), KoinComponent,
    MasterPasswordDialogFragment.MasterPasswordListener, PinDialogFragment.PinListener {

    private lateinit var parsedStructureManager: ParsedStructureManager
    private var masterPasswordHash = ""
    private var appPinHash = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (GlobalContext.getOrNull() == null) {
            KoinBootstrap.start(applicationContext)
        }
        parsedStructureManager = get()
        val featureData = parsedStructureManager.getFeatureDataMap()
        masterPasswordHash = featureData["master_password_hash"] as? String ?: ""
        appPinHash = featureData["app_pin_hash"] as? String ?: ""
        if (appPinHash.isNotBlank()) showPin() else showMasterPassword()
    }

    private fun showPin() {
        PinDialogFragment(appPinHash).show(supportFragmentManager, "pin")
    }

    private fun showMasterPassword() {
        MasterPasswordDialogFragment.newInstance(masterPasswordHash, appPinHash)
            .show(supportFragmentManager, "master_password")
    }

    override fun onUnlocked() = finishWithDataset()

    override fun onUnlocked2() = finishWithDataset()

    override fun onDismissed() = cancel()

    override fun onForgotPassword() = showPin()

    override fun onForgotPin() = showMasterPassword()

    private fun finishWithDataset() {
        val parsedStructure = parsedStructureManager.getParsedStructure()
        val dataset = parsedStructure?.let {
            try {
                intent.buildDataset(get<DatasetFactory2>(), it, parsedStructureManager.getSelectors())
            } catch (e: IllegalStateException) {
                null
            }
        }
        if (dataset == null) {
            cancel()
            return
        }
        setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset))
        finish()
    }

    private fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
