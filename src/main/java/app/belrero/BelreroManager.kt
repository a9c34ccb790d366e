/*
 * Registers a local file with the cloud "belrero/manager" service and then uploads its bytes.
 * Both upload entry points build metadata from the file's size, uppercase MD5 and caller extras,
 * and send an "add" request through the one lazily created client. handleUploadResponse then
 * starts the byte upload to the returned "uri", passing the returned "id". uploadFile turns path
 * and read failures into responses with error code -110, while uploadImageFromFile lets them
 * propagate to the caller.
 */
package app.belrero

import json.JsonObjectUtils
import json.JsonObjectWrapper
import okio.HashingSink
import okio.Path
import okio.blackholeSink
import okio.buffer
import co.touchlab.kermit.Logger
import okio.FileSystem
import cloud.sydalor.CloudError
import cloud.sydalor.CloudResponse
import java.io.IOException
import java.util.Locale

internal object BelreroManager {
    /**
     * Created on first access and then reused by every upload, because the object holds a single
     * instance.
     */
    val client: SharedCloudComm by lazy { createClient() }

    internal suspend fun uploadFile(
        service: String,
        filePath: String,
        addConnectSourceList: JsonObjectWrapper?,
        extras: JsonObjectWrapper
    ): CloudResponse {
        val file: Path
        // An IllegalArgumentException from resolving the path returns an error response before any
        // metadata is built or any request is sent.
        try {
            file = with(Path) { filePath.toPath() }
        } catch (e: IllegalArgumentException) {
            return buildFileError(filePath, "Invalid file path")
        }
        val metadata: JsonObjectWrapper
        try {
            metadata = buildUploadMetadata(service, file, extras)
        } catch (e: IOException) {
            return buildFileError(filePath, e.message ?: "Unable to read file")
        }

        // A null reply becomes a -107 error response, so handleUploadResponse always receives a
        // non-null value.
        val response = client.requestWithSource(
            "belrero/manager",
            "add",
            metadata,
            addConnectSourceList,
            null
        )
            ?: CloudResponse(null, CloudError(-107, "Response is null"))

        return handleUploadResponse(response, filePath)
    }

    suspend fun uploadImageFromFile(
        service: String,
        filePath: String,
        name: String?,
        addConnectSourceList: JsonObjectWrapper?
    ): CloudResponse {
        // Unlike uploadFile, nothing here is caught, so a bad path or an IOException from building
        // the metadata reaches the caller.
        val file: Path = with(Path) { filePath.toPath() }
        val extras: JsonObjectWrapper = buildImageMetadata(name)
        val metadata: JsonObjectWrapper = buildUploadMetadata(service, file, extras)
        val response = client.requestWithSource(
            "belrero/manager",
            "add",
            metadata,
            addConnectSourceList,
            null
        )
            ?: CloudResponse(null, CloudError(-107, "Response is null"))  // handle the case if the response is null, return a default CloudResponse object

        return handleUploadResponse(response, filePath)
    }

    suspend fun handleUploadResponse(
        response: CloudResponse,
        filePath: String
    ): CloudResponse {
        // Any non-200 status is logged and handed back unchanged, with no upload attempt.
        if (response.status != 200) {
            Logger.e(TAG) { formatUploadError(response) }
            return response
        }
        val result = response.result
        if (result != null && JsonObjectUtils.isValidJsonObject(result)) {
            val json = JsonObjectWrapper(result)
            val remoteLocation = json.getString("uri")
            // An empty "uri" means there is nowhere to upload, so the registration response is
            // returned as the result.
            if (remoteLocation.length > 0) {
                Logger.i(TAG) { formatUploadStart(remoteLocation) }
                return client.uploadFile(filePath, remoteLocation, json.getString("id"))
                    ?: CloudResponse(null, CloudError(-107, "Response is null"))
            }
        }
        return response
    }

    fun buildUploadMetadata(
        service: String,
        file: Path,
        extras: JsonObjectWrapper
    ): JsonObjectWrapper {
        // A null size throws IOException, which uploadFile turns into a -110 error response
        // carrying this message.
        val fileSize: Long = FileSystem.SYSTEM.metadataOrNull(file)
            ?.size ?: throw IOException("Unable to read file size")
        val md5: String = computeMd5(file)
        val metadata = JsonObjectWrapper()
        metadata.putObject("metadata", extras)
        metadata.putString("service", service)
        metadata.putString("md5", md5)
        metadata.putLong("file_size", fileSize)
        return metadata
    }

    fun buildImageMetadata(name: String?): JsonObjectWrapper {
        val extras = JsonObjectWrapper()
        extras.putString("content_type", "image/png")
        // A null name falls back to the default file name.
        extras.putString("file_name", name ?: "android_photo_filename.jpeg")
        return extras
    }

    // Streams the file through an MD5 hashing sink that discards the bytes
    fun computeMd5(file: Path): String {
        val digest = HashingSink.md5(blackholeSink())
        FileSystem.SYSTEM.source(file).use { source ->
            digest.buffer().use { sink ->
                sink.writeAll(source)
            }
        }
        // Locale.ROOT keeps the hex casing independent of the device locale.
        return digest.hash
            .hex()
            .uppercase(Locale.ROOT)
    }

    private fun createClient(): SharedCloudComm {
        return SharedCloudComm()
    }

    /**
     * The returned response has a null result and error code -110 with the given reason, logged
     * first.
     */
    fun buildFileError(filePath: String, reason: String): CloudResponse {
        Logger.e(TAG) { formatFileReadError(filePath, reason) }
        return CloudResponse(
            null,
            CloudError(-110, reason)
        )
    }

    private const val TAG = "BelreroManager"

    internal fun formatFileReadError(filePath: String, reason: String): String {
        return "Unable to read file at path $filePath, reason: $reason"
    }

    internal fun formatUploadError(response: CloudResponse): String {
        return "Error uploading file, code " + response.status
    }

    internal fun formatUploadStart(remoteLocation: String): String {
        return "Uploading file from path to $remoteLocation"
    }
}
