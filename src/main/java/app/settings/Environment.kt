/*
 * Names the server environments that AppSettings stores by constant name.
 */
package app.settings

enum class Environment {
    PRODUCTION,
    BETA,
    NONE
}
