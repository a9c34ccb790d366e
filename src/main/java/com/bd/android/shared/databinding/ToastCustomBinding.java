/*
 * Wraps the toast_custom layout: inflate loads it and bind finds the ToastImage and ToastText
 * children under a RelativeLayout root. bind fails at once with a NullPointerException when either
 * child is absent.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bd.android.shared.R;

public final class ToastCustomBinding implements ViewBinding {
  @NonNull
  public final ImageView ToastImage;
  @NonNull
  public final TextView ToastText;
  @NonNull
  private final RelativeLayout rootView;
  @NonNull
  public final RelativeLayout toastLayoutRoot;

  private ToastCustomBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ToastImage, @NonNull TextView ToastText, @NonNull RelativeLayout toastLayoutRoot) {
    this.rootView = rootView;
    this.ToastImage = ToastImage;
    this.ToastText = ToastText;
    this.toastLayoutRoot = toastLayoutRoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return this.rootView;
  }

  @NonNull
  public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; when attachToParent is true the view is added to parent
    // explicitly, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.toast_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastCustomBinding bind(@NonNull View rootView) {
    // i always holds the id currently being looked up, so the exception names the view that
    // failed: a missing ToastImage reports ToastImage's resource name, and a missing ToastText
    // reports ToastText's.
    int i = R.id.ToastImage;
    ImageView ToastImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.ToastImage);
    if (ToastImage != null) {
      i = R.id.ToastText;
      TextView ToastText = (TextView) ViewBindings.findChildViewById(rootView, R.id.ToastText);
      if (ToastText != null) {
        // toastLayoutRoot is the same object as rootView, so the layout's root is exposed under
        // both names.
        RelativeLayout toastLayoutRoot = (RelativeLayout) rootView;
        return new ToastCustomBinding((RelativeLayout) rootView, ToastImage, ToastText, toastLayoutRoot);
      }
    }
    String missingId = rootView.getResources().getResourceName(i);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
