/*
 * Receives the outcome of each conversation consent decision and records it in the log with the
 * conversation's app, the outcome code and how many messages were captured; the conversation's
 * name and messages are not written.
 */
package events

import app.AppContext
import consent.ConsentResult
import logging.TaggedLogger

internal class ConsentEventSink(private val context: AppContext) {
    private val tag = TaggedLogger.getInstance().getClassTag(ConsentEventSink::class.java)

    fun accept(result: ConsentResult) {
        val snapshot = result.snapshot
        TaggedLogger.getInstance().debug(
            tag,
            "consent ${result.outcome}(${result.outcome.code}) app=${snapshot.identity.packageName} " +
                "messages=${snapshot.messages.size} observed=${snapshot.totalObserved}"
        )
    }
}
