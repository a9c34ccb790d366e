/*
 * Holds an error code, message and data; the code defaults to -1.
 */
package cloud.sydalor

data class CloudError(val code: Int = -1, val message: String? = null, val data: String? = null) {
    companion object
}
