/*
 * Maps the SDK's response errors to the error codes answered on the channel.
 */
package com.lantavia.evrovio.bridge.sdkmodules.model.error

interface AntiTheftErrorCodeResolver
