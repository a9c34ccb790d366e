/*
 * An Android autofill service that forwards fill and save requests to an AutofillHandler taken
 * from Koin. onCreate looks the handler up; if none is found, it calls KoinBootstrap.start and
 * looks once more. If the handler is still null, every request fails through its callback. Each
 * request is wrapped in a context that carries this service, the class name of this package's
 * launch activity and the request's callback, and the handler answers through that callback.
 */
package com.lantavia.loki_mobile_plugin.data.autofill.service

import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import app.autofill5.AutofillContext
import app.autofill5.AutofillHandler
import app.autofill5.SaveDataContext
import app.koin.KoinBootstrap
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext

class LokiAutofillService : AutofillService(),
  KoinComponent {

  var autofillHandler: AutofillHandler? = null

  override fun onCreate() {
    super.onCreate()

    autofillHandler = GlobalContext.getOrNull()?.getOrNull<AutofillHandler>()
    if (autofillHandler == null) {
      // Koin was not started yet in this process
      KoinBootstrap.start(applicationContext)
      autofillHandler = GlobalContext.getOrNull()?.getOrNull<AutofillHandler>()
    }
  }

  override fun onFillRequest(
    request: FillRequest,
    cancellationSignal: CancellationSignal,
    callback: FillCallback,
  ) {
    val currentActivityName =
      packageManager.getLaunchIntentForPackage(packageName)?.component?.className
    // Without a launch activity or a handler, the request fails with no message, so the system
    // still gets an answer.
    if (currentActivityName != null && autofillHandler != null) {
      autofillHandler!!.handleAutofill(
        AutofillContext(
          context = this,
          activityName = currentActivityName,
          packageName = packageName,
          request = request,
          cancellationSignal = cancellationSignal,
          callback = callback,
        ))
    } else callback.onFailure(null)
  }

  override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
    // Below Android P, save requests report success at once without reaching the handler.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      callback.onSuccess()
      return
    }

    val currentActivityName =
      packageManager.getLaunchIntentForPackage(packageName)?.component?.className
    if (currentActivityName != null && autofillHandler != null)
      autofillHandler!!.handleSaveData(
        SaveDataContext(
          context = this,
          activityName = currentActivityName,
          request = request,
          callback = callback))
    else callback.onFailure(null)
  }
}
