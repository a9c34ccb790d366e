/*
 * Builds "TypeName@hashCode" debug strings and TypeName keys from an instance's runtime class.
 */
package app.koin.support

import naming.TypeName
import typenames.getTypeName

internal fun <T : Any> T.describeInstance(): String {
    return (this::class).getTypeName() + "@" + hashCode()
}

internal fun <T : Any> T.toTypeKey(): TypeName {
    return TypeName(this::class)
}
