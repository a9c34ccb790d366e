// Stand-in for Google Play services' tasks.OnFailureListener (AAR, not on the class path).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
