/*
 * Base class for commands: subclasses override execute and may declare required features, a module
 * state and an error callback. A command passes its EvroVioResponse to log, which builds one summary
 * line for Logger and may write a detailed line to the file log. On errors, log also sends the
 * detailed message to the module state when there is one. hasFeatures gates a command on the
 * feature list cached by FeaturesManager.
 */
package com.lantavia.evrovio.sdk.core

import com.bd.android.shared.logging.ErrorLogging
import com.bd.android.shared.logging.FileLogging
import logging.Logger

open class Commands(
    val internetRequired: Boolean = false,
    val requiresSubscription: Boolean = true,
) {

    open fun execute() {
    }

    /**
     * Writes nothing when shouldLogToFile is false. A non-null crashExtraLog is appended after a
     * colon, so key "K" with extra "E" gives "K:E".
     */
    private fun logCallbackToFile(keyToLog: String, shouldLogToFile: Boolean, crashExtraLog: String? = null) {
        if (shouldLogToFile) {
            if (crashExtraLog != null) {
                FileLogging.logToFile("$keyToLog:$crashExtraLog")
            } else {
                FileLogging.logToFile(keyToLog)
            }
        }
    }

    /**
     * Joins the simple names of the direct superclass and the runtime class, so a class Foo that
     * extends Commands directly yields "Commands.Foo".
     */
    fun getCommandName(): String {
        return javaClass.superclass.simpleName + "." + javaClass.simpleName
    }

    open fun isModuleSet() = false

    open fun getFeatures() = listOf<String>()

    fun hasFeatures(): Boolean {
        val features = getFeatures()
        // A command that declares no features always passes. Otherwise one cached match is enough:
        // features [a, b] with cached [b] returns true.
        return if (features.isEmpty()) true else {
            features.any { feature ->
                FeaturesManager.cachedFeatures.contains(feature)
            }
        }
    }

    open fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
    }

    fun log(
        result: EvroVioResponse<out Any, out EvroVioError>,
        shouldLogToFile: Boolean = true,
        crashExtraLog: String? = null,
    ) {
        val commandLog = getCommandName()
        val resultLog =
            when (result) {
                is EvroVioResponse.Error -> {
                    val error = result.error
                    // Detailed message for the file/module logs and a short summary for the result log
                    val logCommandResult: String
                    val errorResult: String?
                    when (error) {
                        is EvroVioResponseError.Feature -> {
                            logCommandResult = "Command: $commandLog executed with FeatureError: ${error.error::class.java.simpleName}"
                            errorResult = "Feature Error:${error.error::class.java.simpleName}"
                        }
                        is EvroVioResponseError.Server -> {
                            logCommandResult = "Command: $commandLog executed with ServerError: ${error.error.message}"
                            errorResult = "Server Error:${error.error.message}"
                        }
                        is EvroVioResponseError.InvalidConfiguration -> {
                            logCommandResult = "Command: $commandLog executed with InvalidConfiguration: ${error.message}"
                            errorResult = "Invalid Configuration:${error.parameter}"
                        }
                        is EvroVioResponseError.Http -> {
                            logCommandResult = "Command: $commandLog executed with ServerError: ${error.message}"
                            errorResult = "HTTP Error:${error.code}"
                        }
                        else -> {
                            logCommandResult = "Command: $commandLog executed with ERROR: ${error.message}"
                            errorResult = error.message
                        }
                    }
                    // File logging follows shouldLogToFile, but the module state error log below
                    // is written whenever a module state exists.
                    logCallbackToFile("$logCommandResult and stacktrace:\n${FileLogging.getLogTrace()}", shouldLogToFile, crashExtraLog)
                    getModuleState()
                        ?.logError("$logCommandResult and stacktrace:\n${ErrorLogging.getLogTrace()}")

                    errorResult
                }

                is EvroVioResponse.Success -> {
                    logCallbackToFile("Command:$commandLog executed with SUCCESS", shouldLogToFile, crashExtraLog)
                    // Arrays are printed element by element, because their toString shows only the
                    // type and identity. Unit prints as plain "Success".
                    when (result.response) {
                        is Array<*> -> "Success:${result.response.contentToString()}"
                        is Unit -> "Success"
                        else -> "Success:${result.response}"
                    }
                }
            }
        // The summary line reaches Logger for every result, whatever the value of shouldLogToFile.
        Logger.log(commandLog, "Command:$commandLog executed with result:$resultLog")
    }

    /**
     * Returns null by default, which turns off module error logging in log.
     */
    open fun getModuleState(): ModuleState? = null
}
