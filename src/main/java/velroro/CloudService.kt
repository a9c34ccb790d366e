/*
 * Sends cloud requests with bearer-token auth and streams files as upload bodies. askGroups runs
 * one request per service group at the same time and merges the answers in group order.
 * createConfigBody lets concurrent callers share one token refresh. That refresh either yields
 * fresh tokens from AppSettings or, on an auth error, clears the session and returns null.
 * FileUploadBody streams a file in chunks into the request channel.
 */
package velroro

import events.EventDispatcher
import app.belrero.CloudCommUtils
import app.belrero.JwtLoginManager
import com.lantavia.evrovio.sdk.cloudcomm.ACCOUNT
import com.lantavia.evrovio.sdk.cloudcomm.WrongCredentialsReason
import credentials.SharedCredentialsRegistry
import net.jalvovia.clientEngine
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import app.util.AppLogger
import okio.Path
import okio.buffer
import cloud.sydalor.CloudResponse
import app.settings.AppSettings
import kotlin.coroutines.coroutineContext

/**
 * Ktor based cloud service: grouped requests, bearer token refresh and file uploads.
 */
class CloudService : ICloudClient {

    private suspend fun askGroups(groups: Map<String, String>,
                                  queryId: Int,
                                  server: String,
                                  contentType: String?,
                                  isJwtServiceRequest: Boolean,
                                  accessToken: String?,
                                  usesCustomUrl: Boolean,
                                  customTimeout: Int?): CloudResponse = coroutineScope {
        // Each group gets its own async ask. Inside coroutineScope, a failure in one cancels the
        // rest and is rethrown from askGroups.
        val responses = groups.map { (groupService, dataArray) ->
            async {
                ask(queryId, server, groupService, dataArray, contentType, isJwtServiceRequest, accessToken, usesCustomUrl, customTimeout, true)
            }
        }

        // Awaited one by one, in the order of the groups
        merge(responses.map { it.await() })
    }

    /**
     * Pairs the given access token with an empty refresh token.
     */
    private suspend fun tokenPair(accessToken: String): BearerTokens = BearerTokens(accessToken, "")
    private suspend fun tokensPair(): BearerTokens = BearerTokens(AppSettings.accessToken, AppSettings.refreshToken)

    private suspend fun createConfigBody(): BearerTokens? {
        // A refresh that is still running is joined without taking the lock.
        getRefreshJob()?.let { active ->
            if (active.isActive) return active.await()
        }

        // Concurrent callers share a single refresh job
        val createdJob = refreshMutex().withLock {
            // Checked again under the lock, because another caller may have started a job after
            // the unlocked check. The job runs under its own Job, not as a child of this caller, so
            // cancelling this caller does not cancel the refresh for the others waiting on it.
            getRefreshJob()?.takeIf { it.isActive } ?: CoroutineScope(coroutineContext + Job()).async { refreshTokenPair() }.also { setRefreshJob(it) }
        }
        return try {
            createdJob.await()
        } catch (e: Throwable) {
            refreshMutex().withLock {
                // The job is cleared only if it is still ours, so a newer refresh started in the
                // meantime is kept. The same is done below after success.
                if (getRefreshJob() === createdJob) setRefreshJob(null)
            }
            throw e
        }.also {
            refreshMutex().withLock {
                if (getRefreshJob() === createdJob) setRefreshJob(null)
            }
        }
    }

    private suspend fun refreshTokenPair(): BearerTokens? {
        val refreshResponse = JwtLoginManager.refreshTokens()
        // On an auth error the tokens are cleared, the response is published and null is returned.
        if (JwtLoginManager.isAuthErrorStatus(refreshResponse.status)) {
            AppLogger.warning("BdCloudCommWrapper", "Invalid token for refresh tokens. Publishing INVALID_TOKEN event! HttpCode: ${refreshResponse.status}")
            clearTokens()
            EventDispatcher.dispatchEvent(ACCOUNT.EVT_WRONG_CREDENTIALS(WrongCredentialsReason.INVALID_TOKENS))
            SharedCredentialsRegistry.report("BLACKLISTED_TOKEN")
            return null
        }

        // The tokens are read back from AppSettings, not from refreshResponse.
        val tokens = tokensPair()
        AppLogger.debug(
            "BdCloudCommWrapper",
            "TOKENS WERE REFRESHED"
        )
        CloudCommUtils.resetCache()
        return tokens
    }

    private class FileUploadBody(private val file: Path) : OutgoingContent.WriteChannelContent() {
        override val contentType: ContentType = ContentType.Application.OctetStream
        override suspend fun writeTo(channel: ByteWriteChannel) {
            try {
                clientEngine.source(file).buffer().use { source ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val bytesRead = source.read(buffer)
                        // read returns -1 at end of file. Each chunk is written only up to
                        // bytesRead, so short reads are never padded.
                        if (bytesRead == -1) break
                        channel.writeFully(buffer, 0, bytesRead)
                    }
                }
            } catch (e: Throwable) {
                // Any read or write failure reaches the caller as UploadException.
                throw UploadException(e)
            }
        }
    }
}
