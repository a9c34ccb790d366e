/*
 * Three consent policies, each with a stable integer code from 0 to 2.
 */
package app.consent

enum class AllowPolicy(val code: Int) {
    NEVER(0),

    ASK(1),

    ALWAYS_ALLOW(2);
}
