/*
 * Builds an inline autofill suggestion that shows the given name and an icon. The receiver is cast
 * to a presentation spec and a PendingIntent is created. An icon is then chosen, and the call
 * chain on c_2 produces a Slice that is wrapped together with the spec.
 */
package app.autofill4

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.slice.Slice
import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.drawable.Icon
import android.os.Parcelable
import android.service.autofill.InlinePresentation
import android.widget.inline.InlinePresentationSpec
import loki.plugin.ResourceIds
import androidx.autofill.inline.v1.InlineSuggestionUi

@SuppressLint("RestrictedApi")
/**
 * Builds an [InlinePresentation] for displaying a simple text suggestion
 * with an icon.
 *
 * The receiver is the [InlinePresentationSpec] that defines styling constraints.
 *
 * @param context Context used to access resources and services.
 * @param name Text to display in the inline suggestion.
 * @return A configured [InlinePresentation] instance.
 */
fun Parcelable.buildInlinePresentation(
    context: Context,
    name: String
): InlinePresentation {
    // The cast throws ClassCastException for any other Parcelable, so the receiver must be an
    // InlinePresentationSpec, such as an item from the fill request's inline specs.
    val spec = this as InlinePresentationSpec
    // The PendingIntent targets an empty Intent with request code 0.
    val pendingIntent = PendingIntent.getService(
        /* context = */ context,
        /* requestCode = */ 0,
        /* intent = */ Intent(),
        /* flags = */ PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Try to get the launcher icon
    val launcherIconResId = MipmapResolver.getMipmapResId(context, "ic_app_launcher")

    // Falls back to ResourceIds.defaultAppIcon when the app has no "ic_app_launcher" mipmap.
    // BlendMode.DST keeps the icon's own pixels, so any tint applied later has no effect.
    val icon = Icon.createWithResource(
        /* resPackage = */ context,
        /* resId = */ launcherIconResId ?: ResourceIds.defaultAppIcon
    ).setTintBlendMode(BlendMode.DST)
    val builder = InlineSuggestionUi.newContentBuilder(pendingIntent)
    builder.setContentDescription(name)
    val slice: Slice = builder
        .setStartIcon(icon)
        .setTitle(name)
        .build()
        .slice
    // With pinned set to false, the suggestion is not fixed at the edge of the suggestion strip.
    return InlinePresentation(
        /* slice = */ slice,
        /* inlinePresentationSpec = */ spec,
        /* pinned = */ false
    )
}
