/*
 * Provides shared helpers: conversion between stored Event rows and KarmaEvent with JSON-encoded
 * extras, a clock wrapper, and a lazily created shared cached thread pool. ioThread runs blocks on
 * that pool and then calls doneNotifier.
 */
package com.lantavia.karma

import com.lantavia.karma.cache.Event
import com.lantavia.karma.http.request.KarmaEvent
import com.google.gson.GsonBuilder
import time.Clock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * @hide
 */
@Volatile
internal var doneNotifier: (() -> Unit)? = null

/**
 * Created on first use by getExecutor and cleared by cancelIoExecutor. The next ioThread call
 * after clearing builds a new pool.
 */
@Volatile
private var IO_EXECUTOR: ExecutorService? = null

internal fun buildKarmaEvent(event: Event): KarmaEvent {
    return KarmaEvent(
        event.name,
        event.time,
        deserializeMap<Map<String, Any>>(event.extra)
    )
}

internal fun buildKarmaEvent(name: String, extra: Map<String, Any>?): KarmaEvent {
    return if (extra != null) {
        KarmaEvent(name, extra = extra)
    } else {
        KarmaEvent(name)
    }
}

internal fun currentTimeMillis(): Long {
    return Clock.now()
}

internal inline fun <reified T> deserializeMap(serializedMap: String?): T {
    return GsonBuilder().serializeNulls().create().fromJson(serializedMap, T::class.java)
}

private fun getExecutor(): ExecutorService =
    IO_EXECUTOR ?: synchronized(EventsRepo::class) {
        IO_EXECUTOR ?: Executors.newCachedThreadPool().also {
            IO_EXECUTOR = it
        }
    }

/**
 * A null map yields null rather than a JSON string.
 */
internal fun serializeMap(map: Map<String, Any>?): String? {
    if (map != null) {
        return GsonBuilder().serializeNulls().create().toJson(map)
    }
    return null
}

/**
 * Returns the receiver at once while the block runs on the pool. doneNotifier is called only if
 * the block returns normally.
 */
internal fun <T> T.ioThread(block: T.() -> Unit) = apply {
    synchronized(EventsRepo::class) {
        getExecutor().execute {
            Thread.currentThread().isInterrupted
            block()
            doneNotifier?.invoke()
        }
    }
}

internal fun <T> T.cancelIoExecutor() {
    // shutdownNow interrupts blocks that are running, and clearing the field lets a later ioThread
    // call start a fresh pool.
    synchronized(EventsRepo::class) {
        IO_EXECUTOR?.shutdownNow()
        IO_EXECUTOR = null
    }
}
