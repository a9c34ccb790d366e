/*
 * Stores, sends and deletes analytics events through a local EventsDao and a cloud request named
 * addJsonEvent. Events to be sent later are saved to the database and a delayed sync is scheduled.
 * sendEvents then reads the due events, posts them and deletes the ones the server accepts.
 * sendEvent posts one event at once and stores it only if the post fails. Every DAO call locks
 * EventsDao.dbLock, and a database-locked error is logged and reported instead of being thrown.
 * The singleton must be created with init before getInstance is used.
 */
package com.lantavia.karma

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import app.settings.AppSettings
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import time.Clock
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDao
import com.lantavia.karma.http.request.KarmaEvent
import com.lantavia.karma.http.request.Params
import com.lantavia.karma.http.request.RequestBody
import com.lantavia.karma.http.response.ResponseBody
import com.lantavia.karma.managers.EventManager
import com.lantavia.karma.managers.SettingsManager
import com.lantavia.karma.work.cancelDelayedSync
import com.lantavia.karma.work.enqueueDelayedSync
import app.belrero.SharedCloudComm
import cloud.sydalor.CloudResponse
import com.google.gson.Gson
import connect.login.ConnectLoginCloudComm
import connect.login.ConnectSessionState
import json.JsonObjectWrapper

internal class EventsRepo(private val dao: EventsDao, private val context: Context) {
    private var eventsManager = EventManager()

    /**
     * Gets the extra data of a settings changed events.
     */
    fun getNewSettingsChangedEventExtra(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String? = null,
        settingOldValue: String? = null,
        source: String? = null
    ) =
        eventsManager.createSettingsChangedEventExtra(
            feature,
            settingName,
            settingNewValue,
            reason,
            settingOldValue,
            source
        )

    /**
     * Runs the request on a new IO coroutine and returns before it finishes, so responseHandler
     * runs on a background thread. An error response fills the body's error with the message and
     * parsed data. A success fills its result by parsing the response's requestId.
     */
    private fun sync(events: List<Map<String, Any>>, responseHandler: (ResponseBody) -> Unit) {
        val params = Params(events = events)
        val body = RequestBody("addJsonEvent", params = params).getJSON().let(::JsonObjectWrapper)
        val serverName =
            SettingsManager.karmaUrl
        // The service chosen here decides which server, if any, is set on cloudComm.
        val action = getService(serverName)
        val cloudComm = SharedCloudComm()
        resolveServerName(action, serverName)?.let { cloudComm.setCustomServer(it) }
        CoroutineScope(Dispatchers.IO).launch {
            val cloudResponse: CloudResponse? =
                cloudComm.request(action, body)
            var responseBody = ResponseBody()
            if (cloudResponse == null) {
                responseBody = ResponseBody()
                responseBody.error = ResponseBody.ErrorResponse()
            } else if (!ConnectLoginCloudComm.isSuccessResult(cloudResponse)) {
                val error = ResponseBody.ErrorResponse()
                error.message = cloudResponse.error?.message
                val gson = Gson()
                error.data =
                    gson.fromJson(cloudResponse.error?.data, ResponseBody.ErrorResponse.Data::class.java)
                responseBody.error = error
            } else {
                responseBody.result =
                    Gson().fromJson(
                        cloudResponse.requestId,
                        ResponseBody.Result::class.java
                    )
            }

            responseHandler(responseBody)
        }
    }

    private val DEFAULT_SERVICE = "karma/input"

    private val JWT_SERVICE = "connect/karma_proxy"
    /**
     * Picks the endpoint in order. A custom URL gives an empty service name. An active session
     * with JWT enabled gives the proxy service. Anything else gives the default input service.
     */
    internal fun getService(customKarmaUrl: String?) = if (customKarmaUrl != null) {
        ""
    } else if (ConnectSessionState.isActive() && AppSettings.isJwtEnabled) {
        JWT_SERVICE
    } else {
        DEFAULT_SERVICE
    }

    /**
     * Maps each service from getService to the server to use. For example, a custom URL yields
     * service "", which falls to else and returns that URL. The proxy service returns null, so the
     * request keeps cloudComm's own server.
     */
    internal fun resolveServerName(service: String, customKarmaUrl: String?) = when (service) {
        JWT_SERVICE -> null
        DEFAULT_SERVICE -> "https://api.service.example"
        else -> customKarmaUrl
    }

    /**
     * The extra map is stored as JSON text, and a null extra is stored as null.
     */
    fun saveEvent(eventName: String, extra: Map<String, Any?>?) {
        val jsonExtra = extra?.let {
            GsonBuilder().serializeNulls().create().toJson(it)
        }
        saveEvent(Event(eventName, extra = jsonExtra))
    }

    /**
     * The event is stored only when the response reports an error, so sendEvents can retry it
     * later. An event that is sent successfully never reaches the database.
     */
    fun sendEvent(eventName: String, extra: Map<String, Any?>?) {
        val event = if (extra != null)
            KarmaEvent(eventName, extra = extra)
        else
            KarmaEvent(eventName)
        sync(listOf(event)) {
            if (it.error != null) {
                try {
                    logAndReport("sendEvent() - Before dao.insertEvent() - event = $event; process name = ${EventsDao.getProcessName()}")
                    synchronized(EventsDao.dbLock) {
                        dao.insertEvent(
                            Event(
                                eventName,
                                event.getTime(),
                                extra = GsonBuilder().serializeNulls().create().toJson(event)
                            )
                        )
                    }
                } catch (e: SQLiteDatabaseLockedException) {
                    logAndReport("sendEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.insertEvent(event) -> event: $event; process name = ${EventsDao.getProcessName()}")
                } catch (ex: Exception) {
                    SharedUtils.getCrashReporter()?.report(ex)
                }
            }
        }
    }

    /**
     * If the database is locked while reading, it returns without sending anything. Rows are read
     * only up to the current time.
     */
    fun sendEvents() {
        val events = try {
            synchronized(EventsDao.dbLock) {
                dao.getEventsList(Clock.now())
                    .map {
                        KarmaEvent(
                            it.name,
                            it.time,
                            GsonBuilder().serializeNulls().create()
                                .fromJson(it.extra, Map::class.java) as Map<String, Any?>?
                        )
                    }
            }
        } catch (e: SQLiteDatabaseLockedException) {
            logAndReport("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.getEventsList(event) -> process name = ${EventsDao.getProcessName()}")
            return
        }

        // Deletes each row by its name and timestamp, so two events with the same name and time
        // map to the same row.
        sync(events) {
            it.error
                ?.let {
                    // Collects the event objects the server listed as failed, so they can be
                    // excluded from deletion.
                    val erroredEvents = mutableListOf<Any?>()
                    if (it.data == null) return@sync
                    it.data?.events_error
                        ?.forEach {
                            it.event?.let {
                                erroredEvents.add(it)
                            }
                        }
                    try {
                        // Events rejected by the server stay stored for a later sync
                        events.filter {
                            !erroredEvents.contains(it)
                        }.forEach {
                            synchronized(EventsDao.dbLock) {
                                dao.deleteEvent(
                                    it.getName(),
                                    it.getTime()
                                )
                            }
                        }

                    } catch (e: SQLiteDatabaseLockedException) {
                        logAndReport("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.deleteEvent(event) 1 -> process name = ${EventsDao.getProcessName()}")
                    } catch (ex: Exception) {
                        SharedUtils.getCrashReporter()?.report(ex)
                    }
                }?.let { return@sync }
            // Each deletion has its own try, so one failure does not stop the deletion of the
            // rest.
            events.forEach {
                try {
                    synchronized(EventsDao.dbLock) {
                        dao.deleteEvent(
                            it.getName(),
                            it.getTime()
                        )
                    }
                } catch (e: SQLiteDatabaseLockedException) {
                    logAndReport("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.deleteEvent(event) 2 -> process name = ${EventsDao.getProcessName()}")
                } catch (ex: Exception) {
                    SharedUtils.getCrashReporter()?.report(ex)
                }
            }
        }
    }

    /**
     * Scheduling the delayed sync comes after the insert inside the same try, so a locked database
     * skips both steps.
     */
    fun saveEvent(event: Event) {
        try {
            logAndReport("saveEvent() - Before dao.insertEvent() - event = $event; process name = ${EventsDao.getProcessName()}")
            synchronized(EventsDao.dbLock) { dao.insertEvent(event) }
            enqueueDelayedSync(context)
        } catch (e: SQLiteDatabaseLockedException) {
            logAndReport("saveEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.insertEvent(event) -> event: $event; process name = ${EventsDao.getProcessName()}")
        }
    }

    companion object {
        private var instance: EventsRepo? = null
        /**
         * Double-checked creation: later calls do nothing once an instance exists, even if they
         * pass a different dao or context.
         */
        fun init(dao: EventsDao, context: Context) {
            if (instance == null) {
                synchronized(this) {
                    instance ?: EventsRepo(dao, context).also {
                        instance = it
                    }
                }
            }
        }

        /**
         * Cancels the pending sync work for the current instance before clearing it. After this,
         * getInstance throws until init is called again.
         */
        fun dispose() {
            instance?.run {
                cancelDelayedSync(context)
                cancelIoExecutor()
            }
            instance = null
        }

        /**
         * Throws NullPointerException if init has not run or dispose has cleared the instance.
         */
        fun getInstance(): EventsRepo {
            return instance!!
        }

        /**
         * Wraps the message in a SQLiteDatabaseLockedException so the crash reporter receives it
         * even though nothing was thrown, and also writes it to the debug log.
         */
        fun logAndReport(text: String) {
            with(SharedUtils.getCrashReporter()) {
                //noinspection SyntheticAccessor
                this?.report(SQLiteDatabaseLockedException(text))
            }
            BDUtils.logDebugError("--test--", text)
        }
    }
}
