/*
 * Wraps the sphoto_activity layout: inflate loads it from resources and hands the root to bind,
 * which finds the unlock_frame PreviewView and returns an object holding the LinearLayout root and
 * that preview. Callers read unlockFrame directly and use getRoot() wherever the layout's view is
 * needed.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bd.android.shared.R;

public final class SphotoActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final PreviewView unlockFrame;

  private SphotoActivityBinding(@NonNull LinearLayout rootView, @NonNull PreviewView unlockFrame) {
    this.rootView = rootView;
    this.unlockFrame = unlockFrame;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return this.rootView;
  }

  @NonNull
  public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so attaching happens only through addView below.
    // parent must therefore be non-null whenever attachToParent is true; a null parent with false
    // is the one-argument path.
    View root = inflater.inflate(R.layout.sphoto_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SphotoActivityBinding bind(@NonNull View rootView) {
    PreviewView unlock_frame = (PreviewView) ViewBindings.findChildViewById(rootView, R.id.unlock_frame);
    if (unlock_frame != null) {
      return new SphotoActivityBinding((LinearLayout) rootView, unlock_frame);
    }
    String missingId = rootView.getResources().getResourceName(R.id.unlock_frame);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
