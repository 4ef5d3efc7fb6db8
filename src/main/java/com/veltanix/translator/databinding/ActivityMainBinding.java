/*
 * Binds the activity_main layout to typed fields so callers reach its 34 views without
 * findViewById. inflate builds the tree from that layout, optionally adds it to a parent, and
 * passes the root to bind. bind looks up each id beneath the root in a fixed order and constructs
 * the binding only after every one is found. A missing id stops the lookup and throws an exception
 * naming that id, so a binding that exists has all fields non-null. The fields are final and tied
 * to one inflated tree, so re-inflating the layout needs a new call to bind on the new root.
 */
package com.veltanix.translator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltanix.translator.R;
import com.veltanix.translator.ui.WaveformView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, whose return type narrows the View of the ViewBinding
   * interface to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionsRow;

  @NonNull
  public final ImageButton btnDst2Copy;

  @NonNull
  public final ImageButton btnDst2Speak;

  @NonNull
  public final ImageButton btnDstCopy;

  @NonNull
  public final ImageButton btnDstSpeak;

  @NonNull
  public final ImageButton btnSrcApply;

  @NonNull
  public final ImageButton btnSrcCopy;

  @NonNull
  public final ImageButton btnSrcSpeak;

  @NonNull
  public final ImageButton clearTop;

  @NonNull
  public final LinearLayout dstBlock2;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View dstDivider2;

  @NonNull
  public final LinearLayout dstSection;

  @NonNull
  public final ImageButton history;

  @NonNull
  public final LinearLayout inputArea;

  @NonNull
  public final TextView langA;

  @NonNull
  public final TextView langB;

  @NonNull
  public final ImageButton mic;

  @NonNull
  public final ProgressBar micProgress;

  @NonNull
  public final TextView recTimer;

  @NonNull
  public final LinearLayout recordPanel;

  @NonNull
  public final ScrollView resultScroll;

  @NonNull
  public final ImageButton settings;

  @NonNull
  public final TextView status;

  @NonNull
  public final ImageButton stopBtn;

  @NonNull
  public final TextView swap;

  @NonNull
  public final ImageButton tts;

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

  /**
   * Unlike the other tv fields this one is an EditText, so its text is editable and is read back
   * through getText().
   */
  @NonNull
  public final EditText tvSrcText;

  @NonNull
  public final ImageButton typeBtn;

  /**
   * A custom view class; bind finds it like any other child, so the layout must declare it as that
   * class or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final WaveformView waveform;

  /**
   * Private, so instances come only from bind after every lookup succeeded. The argument order
   * matches the field order, and many neighbouring parameters share the type ImageButton or
   * TextView, so swapping two would still compile and silently wire the wrong view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionsRow, @NonNull ImageButton btnDst2Copy,
      @NonNull ImageButton btnDst2Speak, @NonNull ImageButton btnDstCopy,
      @NonNull ImageButton btnDstSpeak, @NonNull ImageButton btnSrcApply,
      @NonNull ImageButton btnSrcCopy, @NonNull ImageButton btnSrcSpeak,
      @NonNull ImageButton clearTop, @NonNull LinearLayout dstBlock2, @NonNull View dstDivider2,
      @NonNull LinearLayout dstSection, @NonNull ImageButton history,
      @NonNull LinearLayout inputArea, @NonNull TextView langA, @NonNull TextView langB,
      @NonNull ImageButton mic, @NonNull ProgressBar micProgress, @NonNull TextView recTimer,
      @NonNull LinearLayout recordPanel, @NonNull ScrollView resultScroll,
      @NonNull ImageButton settings, @NonNull TextView status, @NonNull ImageButton stopBtn,
      @NonNull TextView swap, @NonNull ImageButton tts, @NonNull TextView tvDst2Lang,
      @NonNull TextView tvDst2Text, @NonNull TextView tvDstLang, @NonNull TextView tvDstText,
      @NonNull TextView tvSrcLang, @NonNull EditText tvSrcText, @NonNull ImageButton typeBtn,
      @NonNull WaveformView waveform) {
    this.rootView = rootView;
    this.actionsRow = actionsRow;
    this.btnDst2Copy = btnDst2Copy;
    this.btnDst2Speak = btnDst2Speak;
    this.btnDstCopy = btnDstCopy;
    this.btnDstSpeak = btnDstSpeak;
    this.btnSrcApply = btnSrcApply;
    this.btnSrcCopy = btnSrcCopy;
    this.btnSrcSpeak = btnSrcSpeak;
    this.clearTop = clearTop;
    this.dstBlock2 = dstBlock2;
    this.dstDivider2 = dstDivider2;
    this.dstSection = dstSection;
    this.history = history;
    this.inputArea = inputArea;
    this.langA = langA;
    this.langB = langB;
    this.mic = mic;
    this.micProgress = micProgress;
    this.recTimer = recTimer;
    this.recordPanel = recordPanel;
    this.resultScroll = resultScroll;
    this.settings = settings;
    this.status = status;
    this.stopBtn = stopBtn;
    this.swap = swap;
    this.tts = tts;
    this.tvDst2Lang = tvDst2Lang;
    this.tvDst2Text = tvDst2Text;
    this.tvDstLang = tvDstLang;
    this.tvDstText = tvDstText;
    this.tvSrcLang = tvSrcLang;
    this.tvSrcText = tvSrcText;
    this.typeBtn = typeBtn;
    this.waveform = waveform;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root comes back detached and gets no layout params generated from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // that parent, while the add itself happens only if attachToParent is true. In that case
    // parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, and a break exits the block with id unchanged, so the
    // code after the block knows which view was absent. Lookups run in the order of the fields,
    // from actionsRow to waveform, so only the first missing one is reported. For example, if both
    // mic and waveform are absent, the break happens at mic and the message names mic. A later
    // missing view shows only after that one is added.
    missingId: {
      id = R.id.actionsRow;
      // findChildViewById returns a generic type that is cast at this assignment, so a view with
      // the right id but the wrong class throws ClassCastException here instead of taking the
      // break.
      LinearLayout actionsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionsRow == null) {
        break missingId;
      }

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

      id = R.id.btnSrcApply;
      ImageButton btnSrcApply = ViewBindings.findChildViewById(rootView, id);
      if (btnSrcApply == null) {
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

      id = R.id.clearTop;
      ImageButton clearTop = ViewBindings.findChildViewById(rootView, id);
      if (clearTop == null) {
        break missingId;
      }

      id = R.id.dstBlock2;
      LinearLayout dstBlock2 = ViewBindings.findChildViewById(rootView, id);
      if (dstBlock2 == null) {
        break missingId;
      }

      id = R.id.dstDivider2;
      View dstDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (dstDivider2 == null) {
        break missingId;
      }

      id = R.id.dstSection;
      LinearLayout dstSection = ViewBindings.findChildViewById(rootView, id);
      if (dstSection == null) {
        break missingId;
      }

      id = R.id.history;
      ImageButton history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.inputArea;
      LinearLayout inputArea = ViewBindings.findChildViewById(rootView, id);
      if (inputArea == null) {
        break missingId;
      }

      id = R.id.langA;
      TextView langA = ViewBindings.findChildViewById(rootView, id);
      if (langA == null) {
        break missingId;
      }

      id = R.id.langB;
      TextView langB = ViewBindings.findChildViewById(rootView, id);
      if (langB == null) {
        break missingId;
      }

      id = R.id.mic;
      ImageButton mic = ViewBindings.findChildViewById(rootView, id);
      if (mic == null) {
        break missingId;
      }

      id = R.id.micProgress;
      ProgressBar micProgress = ViewBindings.findChildViewById(rootView, id);
      if (micProgress == null) {
        break missingId;
      }

      id = R.id.recTimer;
      TextView recTimer = ViewBindings.findChildViewById(rootView, id);
      if (recTimer == null) {
        break missingId;
      }

      id = R.id.recordPanel;
      LinearLayout recordPanel = ViewBindings.findChildViewById(rootView, id);
      if (recordPanel == null) {
        break missingId;
      }

      id = R.id.resultScroll;
      ScrollView resultScroll = ViewBindings.findChildViewById(rootView, id);
      if (resultScroll == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageButton settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stopBtn;
      ImageButton stopBtn = ViewBindings.findChildViewById(rootView, id);
      if (stopBtn == null) {
        break missingId;
      }

      id = R.id.swap;
      TextView swap = ViewBindings.findChildViewById(rootView, id);
      if (swap == null) {
        break missingId;
      }

      id = R.id.tts;
      ImageButton tts = ViewBindings.findChildViewById(rootView, id);
      if (tts == null) {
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
      EditText tvSrcText = ViewBindings.findChildViewById(rootView, id);
      if (tvSrcText == null) {
        break missingId;
      }

      id = R.id.typeBtn;
      ImageButton typeBtn = ViewBindings.findChildViewById(rootView, id);
      if (typeBtn == null) {
        break missingId;
      }

      id = R.id.waveform;
      WaveformView waveform = ViewBindings.findChildViewById(rootView, id);
      if (waveform == null) {
        break missingId;
      }

      // Reached only when all 34 lookups returned non-null; the cast assumes the layout's
      // top-level element is a LinearLayout and throws ClassCastException otherwise.
      return new ActivityMainBinding((LinearLayout) rootView, actionsRow, btnDst2Copy,
          btnDst2Speak, btnDstCopy, btnDstSpeak, btnSrcApply, btnSrcCopy, btnSrcSpeak, clearTop,
          dstBlock2, dstDivider2, dstSection, history, inputArea, langA, langB, mic, micProgress,
          recTimer, recordPanel, resultScroll, settings, status, stopBtn, swap, tts, tvDst2Lang,
          tvDst2Text, tvDstLang, tvDstText, tvSrcLang, tvSrcText, typeBtn, waveform);
    }
    // The name has the full package:type/entry form, for example com.veltanix.translator:id/waveform,
    // which identifies the view more clearly than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure comes at bind time rather than later, when some field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
