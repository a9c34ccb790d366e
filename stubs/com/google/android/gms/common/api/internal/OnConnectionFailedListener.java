// Stand-in for Google Play services' common.api.internal.OnConnectionFailedListener (AAR, not on the class path).
package com.google.android.gms.common.api.internal;

public interface OnConnectionFailedListener {
    void onConnectionFailed(Object result);
}
