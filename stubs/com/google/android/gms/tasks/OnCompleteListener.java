// Stand-in for Google Play services' tasks.OnCompleteListener (AAR, not on the class path).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
