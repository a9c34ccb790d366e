/*
 * Receiver of what BdAccessibilityService gets from Android: the service connecting, each
 * accessibility event and the service going away.
 */
package com.bd.android.shared.accessibility;

import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

public interface AccessibilityServiceListener {

    void onServiceConnected(@NonNull BdAccessibilityService service);

    void onAccessibilityEvent(@NonNull AccessibilityEvent event);

    void onDestroy();
}
