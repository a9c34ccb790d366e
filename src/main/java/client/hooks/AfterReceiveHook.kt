/*
 * Passes client.m().l a block that runs handler on each response and calls f only when handler
 * returns non-null.
 */
package client.hooks

object AfterReceiveHook : i00.a_2<suspend (o00.c_2) -> o00.c_2?> {
    override fun a(
        client: b00.c_2,
        handler: suspend (o00.c_2) -> o00.c_2?,
    ) {
        client.m().l(o00.b_2.h.a()) { response ->
            val newResponse = handler(response) ?: return@l
            f(newResponse)
        }
    }
}
