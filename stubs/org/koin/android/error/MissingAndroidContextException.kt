// Stands in for koin-android (an AAR, not usable from Maven): org.koin.android.error.MissingAndroidContextException.
package org.koin.android.error

class MissingAndroidContextException(msg: String) : Exception(msg)
