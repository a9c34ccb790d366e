// Stand-in for androidx.core-ktx's String.toUri() (AAR, not on the class path).
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
