// Stand-in for Google Play services' tasks.OnSuccessListener (AAR, not on the class path).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
