// Stand-in for androidx.credentials' Credential (AAR, not on the class path): a type and its data.
package androidx.credentials

import android.os.Bundle

open class Credential(val type: String, val data: Bundle)
