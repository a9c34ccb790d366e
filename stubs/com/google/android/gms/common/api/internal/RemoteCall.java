// Stand-in for Google Play services' common.api.internal.RemoteCall (AAR, not on the class path).
package com.google.android.gms.common.api.internal;

public interface RemoteCall<T, U> {
    void accept(T client, U result) throws Exception;
}
