/*
 * Three-way outcome: a request is approved, denied, or deferred.
 */
package decision

enum class Decision {
    APPROVED,

    DENIED,

    DEFERRED
}
