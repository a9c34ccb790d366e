/*
 * The process's own lifecycle, one per process; the web protection Koin module exposes this single
 * instance for injection.
 */
package lifecycle

object ProcessLifecycle
