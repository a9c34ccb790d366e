/*
 * Pairs an Environment with a server URL as a value type whose equality and hash use both fields,
 * so two instances built from PRODUCTION and the same url compare equal and hash alike.
 */
package app.settings

class ServerEnvironment (
    val environment: Environment,
    val url: String = ""
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServerEnvironment) return false
        if (environment != other.environment) return false
        if (url != other.url) return false
        return true
    }

    override fun hashCode(): Int {
        var result = environment.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "ServerEnvironment(environment=$environment, url=$url)"
    }
}
