/*
 * A long-lived scope on Dispatchers.Default whose SupervisorJob stops one failing child from
 * cancelling its siblings.
 */
package com.lantavia.evrovio.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class AppCoroutineScope : CoroutineScope {
    private val appJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + appJob
}
