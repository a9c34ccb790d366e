package appinfo

/**
 * Pairs a package name with the display label for one app.
 */
data class AppData(
        val packageName: String,
        val appName: String
    )
