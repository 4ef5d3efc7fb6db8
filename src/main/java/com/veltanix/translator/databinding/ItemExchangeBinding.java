/*
 * Binds the exchange item layout to fourteen typed child references: six TextViews and six
 * ImageButtons, a LinearLayout named dstBlock2, and a plain View named dstDivider2. They form
 * three text-and-language pairs of TextViews, each with a copy and a speak button. An instance
 * comes from inflate, which builds the tree and delegates to bind, or from bind on an existing
 * root. bind checks every ID in a fixed order and throws naming the first absent one. The
 * references are final, so a binding belongs to one inflated item for its lifetime; showing other
 * data means updating these same views.
 */
package com.veltanix.translator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltanix.translator.R;

public final class ItemExchangeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDst2Copy;

  @NonNull
  public final ImageButton btnDst2Speak;

  @NonNull
  public final ImageButton btnDstCopy;

  @NonNull
  public final ImageButton btnDstSpeak;

  @NonNull
  public final ImageButton btnSrcCopy;

  @NonNull
  public final ImageButton btnSrcSpeak;

  @NonNull
  public final LinearLayout dstBlock2;

  /**
   * Bound as a plain View, so any widget class in the layout satisfies the lookup, and callers get
   * only View methods such as visibility.
   */
  @NonNull
  public final View dstDivider2;

  @NonNull
  public final TextView tvDst2Lang;

  @NonNull
  public final TextView tvDst2Text;

  @NonNull
  public final TextView tvDstLang;

  @NonNull
  public final TextView tvDstText;

  @NonNull
  public final TextView tvSrcLang;

  @NonNull
  public final TextView tvSrcText;

  private ItemExchangeBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDst2Copy,
      @NonNull ImageButton btnDst2Speak, @NonNull ImageButton btnDstCopy,
      @NonNull ImageButton btnDstSpeak, @NonNull ImageButton btnSrcCopy,
      @NonNull ImageButton btnSrcSpeak, @NonNull LinearLayout dstBlock2,
      @NonNull View dstDivider2, @NonNull TextView tvDst2Lang, @NonNull TextView tvDst2Text,
      @NonNull TextView tvDstLang, @NonNull TextView tvDstText, @NonNull TextView tvSrcLang,
      @NonNull TextView tvSrcText) {
    this.rootView = rootView;
    this.btnDst2Copy = btnDst2Copy;
    this.btnDst2Speak = btnDst2Speak;
    this.btnDstCopy = btnDstCopy;
    this.btnDstSpeak = btnDstSpeak;
    this.btnSrcCopy = btnSrcCopy;
    this.btnSrcSpeak = btnSrcSpeak;
    this.dstBlock2 = dstBlock2;
    this.dstDivider2 = dstDivider2;
    this.tvDst2Lang = tvDst2Lang;
    this.tvDst2Text = tvDst2Text;
    this.tvDstLang = tvDstLang;
    this.tvDstText = tvDstText;
    this.tvSrcLang = tvSrcLang;
    this.tvSrcText = tvSrcText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExchangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater cannot turn the root's layout attributes into layout
    // parameters. Items meant for a container should therefore be inflated through the
    // three-argument form with that container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExchangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so the root gets layout parameters of the
    // parent's type and the add is decided below.
    View root = inflater.inflate(R.layout.item_exchange, parent, false);
    if (attachToParent) {
      // Leaving attachToParent false lets a container that manages its own children add the item
      // later. A view that already has a parent cannot be added again and throws an
      // IllegalStateException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExchangeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out to report its ID.
    int id;
    // Lookups run in the same order as the fields, with '2' sorting before letters in the IDs. For
    // example, if both btnDstCopy and tvSrcText are absent, the loop stops at btnDstCopy, and the
    // error names that ID.
    missingId: {
      id = R.id.btnDst2Copy;
      ImageButton btnDst2Copy = ViewBindings.findChildViewById(rootView, id);
      if (btnDst2Copy == null) {
        break missingId;
      }

      id = R.id.btnDst2Speak;
      ImageButton btnDst2Speak = ViewBindings.findChildViewById(rootView, id);
      if (btnDst2Speak == null) {
        break missingId;
      }

      id = R.id.btnDstCopy;
      ImageButton btnDstCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnDstCopy == null) {
        break missingId;
      }

      id = R.id.btnDstSpeak;
      ImageButton btnDstSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnDstSpeak == null) {
        break missingId;
      }

      id = R.id.btnSrcCopy;
      ImageButton btnSrcCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnSrcCopy == null) {
        break missingId;
      }

      id = R.id.btnSrcSpeak;
      ImageButton btnSrcSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnSrcSpeak == null) {
        break missingId;
      }

      id = R.id.dstBlock2;
      LinearLayout dstBlock2 = ViewBindings.findChildViewById(rootView, id);
      if (dstBlock2 == null) {
        break missingId;
      }

      id = R.id.dstDivider2;
      // Any View subclass passes here, so this lookup fails only when the ID is absent.
      View dstDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (dstDivider2 == null) {
        break missingId;
      }

      id = R.id.tvDst2Lang;
      TextView tvDst2Lang = ViewBindings.findChildViewById(rootView, id);
      if (tvDst2Lang == null) {
        break missingId;
      }

      id = R.id.tvDst2Text;
      TextView tvDst2Text = ViewBindings.findChildViewById(rootView, id);
      if (tvDst2Text == null) {
        break missingId;
      }

      id = R.id.tvDstLang;
      TextView tvDstLang = ViewBindings.findChildViewById(rootView, id);
      if (tvDstLang == null) {
        break missingId;
      }

      id = R.id.tvDstText;
      TextView tvDstText = ViewBindings.findChildViewById(rootView, id);
      if (tvDstText == null) {
        break missingId;
      }

      id = R.id.tvSrcLang;
      TextView tvSrcLang = ViewBindings.findChildViewById(rootView, id);
      if (tvSrcLang == null) {
        break missingId;
      }

      id = R.id.tvSrcText;
      TextView tvSrcText = ViewBindings.findChildViewById(rootView, id);
      if (tvSrcText == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the cast requires the item's root to be a
      // LinearLayout.
      return new ItemExchangeBinding((LinearLayout) rootView, btnDst2Copy, btnDst2Speak,
          btnDstCopy, btnDstSpeak, btnSrcCopy, btnSrcSpeak, dstBlock2, dstDivider2, tvDst2Lang,
          tvDst2Text, tvDstLang, tvDstText, tvSrcLang, tvSrcText);
    }
    // Resolves the failing ID to its resource name, so the message points at the exact view the
    // item layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Keeps the @NonNull contract on the fields: bind either returns every reference set or throws
    // before construction.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
