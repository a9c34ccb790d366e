package push

/**
 * Single-method callback that is handed an unregisterId string.
 */
interface OnUnregisterListener {
    fun onUnregister(unregisterId: String)
}
