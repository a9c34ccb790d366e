// Stand-in for Google Play services' common.internal.ClientSettings (AAR, not on the class path).
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
