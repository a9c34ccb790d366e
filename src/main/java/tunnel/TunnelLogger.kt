/*
 * Routes tunnel log lines to the app Logger by numeric level. Several levels share a sink, and any
 * level not listed is dropped without output.
 */
package tunnel

import logging.Logger

/**
 * Forwards tunnel log messages to the app logger according to their level.
 */
object TunnelLogger {


    fun log(tag: String, level: Int, msg: String) {
        when (level) {

            2 -> Logger.debug(tag, msg)
            4 -> Logger.warn(tag, msg)
            3 -> Logger.info(tag, msg)
            7 -> Logger.info(tag, msg)
            5 -> Logger.error(tag, msg)

            6 -> Logger.error(tag, msg)
            0 -> Logger.verbose(tag, msg)
            1 -> Logger.verbose(tag, msg)
        }
    }
}
