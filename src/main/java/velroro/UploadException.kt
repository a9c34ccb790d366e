/*
 * Thrown by CloudService's upload body when reading the file or writing it out fails; the
 * original failure is kept as the cause.
 */
package velroro

class UploadException(cause: Throwable) : Exception(cause)
