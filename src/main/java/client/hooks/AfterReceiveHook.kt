/*
 * Passes client.receivePipeline.intercept a block that runs handler on each response and calls
 * proceedWith only when handler returns non-null.
 */
package client.hooks

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.ClientHook
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.HttpResponse

object AfterReceiveHook : ClientHook<suspend (HttpResponse) -> HttpResponse?> {
    override fun install(
        client: HttpClient,
        handler: suspend (HttpResponse) -> HttpResponse?,
    ) {
        client.receivePipeline.intercept(HttpReceivePipeline.After) { response ->
            val newResponse = handler(response) ?: return@intercept
            proceedWith(newResponse)
        }
    }
}
