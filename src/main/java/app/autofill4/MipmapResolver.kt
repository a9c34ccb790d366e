/*
 * Looks up a mipmap resource ID by name at run time within the app's own package. The framework's
 * not-found value is turned into null, so callers can use a null fallback.
 */
package app.autofill4

import android.annotation.SuppressLint
import android.content.Context

/**
 * Object responsible for resolving mipmap resource IDs
 * by name at runtime within the app's resources.
 */
object MipmapResolver {

    // Using getIdentifier() to access resources by name and type at runtime can be flagged by lint
    // because it is slower, more fragile, and considered bad practice compared to direct references
    @SuppressLint("DiscouragedApi")
    /**
     * Attempts to dynamically retrieve a mipmap resource ID by its name.
     *
     * @param context Used to access resources.
     * @param resourceName The name of the mipmap resource (without the .xml or .png extension).
     * @return The integer resource ID if found, or null if the resource does not exist.
     */
    fun getMipmapResId(context: Context, resourceName: String): Int? {
        // getIdentifier returns 0 when no resource with this name and type exists in the package.
        // Because lookup is by string, a renamed or removed resource only shows up here at run
        // time.
        val resId = context.resources.getIdentifier(
            resourceName,
            "mipmap",
            context.packageName
        )
        // 0 is never a valid resource ID, so it is safe to map it to null.
        return if (resId != 0) resId else null
    }
}
