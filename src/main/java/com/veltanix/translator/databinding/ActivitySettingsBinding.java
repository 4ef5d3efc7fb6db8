/*
 * Binds the settings screen's layout to typed view references, so callers use fields instead of
 * looking views up by ID. Either inflate overload builds the layout and hands its root to bind; a
 * caller can also pass an already inflated root straight to bind. bind resolves all nineteen child
 * views in a fixed order and builds the instance through the private constructor. All twenty
 * references are final and set once, so a binding stays tied to the view tree it was built from. A
 * layout lacking any required ID fails in bind with a NullPointerException naming that ID, so a
 * partly filled binding is never returned.
 */
package com.veltanix.translator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltanix.translator.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Top of the inflated tree; private, so callers reach it only through getRoot when they display
   * or attach it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button accountBtn;

  @NonNull
  public final Button accountCabinet;

  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final SwitchMaterial autoStopSwitch;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final Button checkUpdate;

  @NonNull
  public final Button clearHistory;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final EditText gatewayUrl;

  @NonNull
  public final Button langBtn;

  @NonNull
  public final SwitchMaterial logsSwitch;

  @NonNull
  public final SwitchMaterial logsTextSwitch;

  @NonNull
  public final TextView quota;

  @NonNull
  public final RadioButton speedEconom;

  @NonNull
  public final RadioGroup speedModeGroup;

  @NonNull
  public final RadioButton speedPremium;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final TextView version;

  @NonNull
  public final Button voiceBtn;

  /**
   * Private, so every instance comes through bind, and each argument has been found non-null
   * before construction.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button accountBtn,
      @NonNull Button accountCabinet, @NonNull TextView accountStatus,
      @NonNull SwitchMaterial autoStopSwitch, @NonNull ImageButton back,
      @NonNull Button checkUpdate, @NonNull Button clearHistory, @NonNull TextView deviceId,
      @NonNull EditText gatewayUrl, @NonNull Button langBtn, @NonNull SwitchMaterial logsSwitch,
      @NonNull SwitchMaterial logsTextSwitch, @NonNull TextView quota,
      @NonNull RadioButton speedEconom, @NonNull RadioGroup speedModeGroup,
      @NonNull RadioButton speedPremium, @NonNull TextView updateStatus, @NonNull TextView version,
      @NonNull Button voiceBtn) {
    this.rootView = rootView;
    this.accountBtn = accountBtn;
    this.accountCabinet = accountCabinet;
    this.accountStatus = accountStatus;
    this.autoStopSwitch = autoStopSwitch;
    this.back = back;
    this.checkUpdate = checkUpdate;
    this.clearHistory = clearHistory;
    this.deviceId = deviceId;
    this.gatewayUrl = gatewayUrl;
    this.langBtn = langBtn;
    this.logsSwitch = logsSwitch;
    this.logsTextSwitch = logsTextSwitch;
    this.quota = quota;
    this.speedEconom = speedEconom;
    this.speedModeGroup = speedModeGroup;
    this.speedPremium = speedPremium;
    this.updateStatus = updateStatus;
    this.version = version;
    this.voiceBtn = voiceBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching. Without a parent, the
   * inflater has no container type from which to build layout parameters for the root.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create layout parameters that match the parent's
    // type while leaving the add to the next step. The returned root is therefore always the
    // layout's own root, never the parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A caller asking to attach must supply a parent, since the add goes straight to it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the add, so a missing ID throws with the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out to report its ID.
    int id;
    // Each failed lookup leaves id holding the ID that failed. For example, if accountBtn and
    // accountCabinet are found but accountStatus is not, control reaches the error path below with
    // id equal to R.id.accountStatus.
    missingId: {
      id = R.id.accountBtn;
      // Searches among rootView's descendants. A view with this ID but of an incompatible class
      // fails with a ClassCastException at this assignment rather than taking the missing-ID path.
      Button accountBtn = ViewBindings.findChildViewById(rootView, id);
      if (accountBtn == null) {
        break missingId;
      }

      id = R.id.accountCabinet;
      Button accountCabinet = ViewBindings.findChildViewById(rootView, id);
      if (accountCabinet == null) {
        break missingId;
      }

      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.autoStopSwitch;
      SwitchMaterial autoStopSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoStopSwitch == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.checkUpdate;
      Button checkUpdate = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdate == null) {
        break missingId;
      }

      id = R.id.clearHistory;
      Button clearHistory = ViewBindings.findChildViewById(rootView, id);
      if (clearHistory == null) {
        break missingId;
      }

      id = R.id.deviceId;
      TextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.gatewayUrl;
      EditText gatewayUrl = ViewBindings.findChildViewById(rootView, id);
      if (gatewayUrl == null) {
        break missingId;
      }

      id = R.id.langBtn;
      Button langBtn = ViewBindings.findChildViewById(rootView, id);
      if (langBtn == null) {
        break missingId;
      }

      id = R.id.logsSwitch;
      SwitchMaterial logsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (logsSwitch == null) {
        break missingId;
      }

      id = R.id.logsTextSwitch;
      SwitchMaterial logsTextSwitch = ViewBindings.findChildViewById(rootView, id);
      if (logsTextSwitch == null) {
        break missingId;
      }

      id = R.id.quota;
      TextView quota = ViewBindings.findChildViewById(rootView, id);
      if (quota == null) {
        break missingId;
      }

      id = R.id.speedEconom;
      RadioButton speedEconom = ViewBindings.findChildViewById(rootView, id);
      if (speedEconom == null) {
        break missingId;
      }

      id = R.id.speedModeGroup;
      RadioGroup speedModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (speedModeGroup == null) {
        break missingId;
      }

      id = R.id.speedPremium;
      RadioButton speedPremium = ViewBindings.findChildViewById(rootView, id);
      if (speedPremium == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.voiceBtn;
      Button voiceBtn = ViewBindings.findChildViewById(rootView, id);
      if (voiceBtn == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed; the cast requires the root to be a
      // LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, accountBtn, accountCabinet,
          accountStatus, autoStopSwitch, back, checkUpdate, clearHistory, deviceId, gatewayUrl,
          langBtn, logsSwitch, logsTextSwitch, quota, speedEconom, speedModeGroup, speedPremium,
          updateStatus, version, voiceBtn);
    }
    // Turns the numeric ID into its full resource name for the message, such as a
    // package-qualified id/quota.
    String missingId = rootView.getResources().getResourceName(id);
    // Keeps the @NonNull contract on every field: bind either returns a fully populated binding or
    // throws.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
