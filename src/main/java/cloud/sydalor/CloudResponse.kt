/*
 * Pairs a result string or error with a mutable status and request id.
 */
package cloud.sydalor

data class CloudResponse(val result: String? = null, val error: CloudError? = null) {
    var status: Int = -1
    var requestId: String = ""
}
