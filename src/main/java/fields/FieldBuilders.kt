/*
 * Reads typed fields out of a method call's arguments: a value of another type, or a missing one,
 * reads as null.
 */
package fields

import io.flutter.plugin.common.MethodCall

object FieldBuilders {

    fun string(call: MethodCall, name: String): String? = call.argument<Any>(name) as? String

    fun boolean(call: MethodCall, name: String): Boolean? = call.argument<Any>(name) as? Boolean

    fun int(call: MethodCall, name: String): Int? = call.argument<Any>(name) as? Int

    fun stringList(call: MethodCall, name: String): List<String>? =
        (call.argument<Any>(name) as? List<*>)?.filterIsInstance<String>()
}
