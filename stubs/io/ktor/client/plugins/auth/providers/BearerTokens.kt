// Stand-in for Ktor's auth BearerTokens (ktor-client-auth, not resolvable here): an access and a refresh token.
package io.ktor.client.plugins.auth.providers

class BearerTokens(val accessToken: String, val refreshToken: String?)
