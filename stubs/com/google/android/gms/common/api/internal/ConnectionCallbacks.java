// Stand-in for Google Play services' common.api.internal.ConnectionCallbacks (AAR, not on the class path).
package com.google.android.gms.common.api.internal;

public interface ConnectionCallbacks {
}
