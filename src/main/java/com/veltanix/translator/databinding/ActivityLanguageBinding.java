/*
 * Binds the activity_language layout to typed fields. inflate builds the view tree and passes its
 * root to bind, which finds six child views by id. bind constructs the binding only when all six
 * exist, so a binding never holds a null field. The fields are final and tied to one inflated
 * tree, and getRoot returns that tree's top LinearLayout.
 */
package com.veltanix.translator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltanix.translator.R;

public final class ActivityLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final Button continueBtn;

  @NonNull
  public final LinearLayout langList;

  @NonNull
  public final EditText search;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityLanguageBinding(@NonNull LinearLayout rootView, @NonNull ImageButton back,
      @NonNull Button continueBtn, @NonNull LinearLayout langList, @NonNull EditText search,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.continueBtn = continueBtn;
    this.langList = langList;
    this.search = search;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a non-null parent and attachToRoot false, the root gets layout params generated by that
    // parent before addView uses them; attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLanguageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so a break leaves id at the first view not found,
    // checked in the order back, continueBtn, langList, search, subtitle, title; for example, with
    // search and title both absent the message names search.
    missingId: {
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.continueBtn;
      Button continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.langList;
      LinearLayout langList = ViewBindings.findChildViewById(rootView, id);
      if (langList == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null; the cast assumes the layout's
      // top-level element is a LinearLayout and throws ClassCastException otherwise.
      return new ActivityLanguageBinding((LinearLayout) rootView, back, continueBtn, langList,
          search, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
