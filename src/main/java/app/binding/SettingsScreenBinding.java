/*
 * Inflates or wraps the settings screen layout and exposes eighteen required children together
 * with its LinearLayout root: six Buttons, three SwitchMaterial toggles, five TextViews, one
 * ImageButton, and a RadioGroup with two RadioButtons. Both inflate overloads end in bind, which
 * resolves the children one id at a time. bind either builds the binding or throws a
 * NullPointerException naming the first missing id. Instances come only from bind through the
 * private constructor, so every public field is non-null on a returned binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.AnimRes;
import app.core.IconRes;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class SettingsScreenBinding {

    public final Button actionButton;

    public final Button cancelButton;

    public final SwitchMaterial autoSaveSwitch;

    public final TextView captionView;

    public final TextView descriptionView;

    public final Button doneButton;

    public final SwitchMaterial darkModeSwitch;

    public final TextView hintView;

    public final SwitchMaterial enableSwitch;

    public final TextView label;

    /**
     * iconButton is looked up under IconRes.backButton, the id the other screen bindings also use
     * for one of their buttons.
     */
    public final ImageButton iconButton;

    /**
     * optionOne and optionTwo are looked up on their own, separately from optionGroup; bind does
     * not check that they sit inside that group.
     */
    public final RadioButton optionOne;

    public final RadioGroup optionGroup;

    public final RadioButton optionTwo;

    public final Button primaryButton;

    public final TextView footerView;

    public final Button resetButton;

    public final Button secondaryButton;

    private final LinearLayout rootView;

    /**
     * Parameters follow bind's lookup order, not the field declaration order above. With six
     * Buttons, five TextViews and three switches among them, a swapped argument of the same type
     * compiles and binds a field to the wrong view.
     */
    private SettingsScreenBinding(LinearLayout rootView, Button primaryButton, Button secondaryButton,
            TextView label, SwitchMaterial enableSwitch, ImageButton iconButton, Button actionButton,
            Button cancelButton, TextView descriptionView, Button resetButton,
            SwitchMaterial darkModeSwitch, SwitchMaterial autoSaveSwitch, TextView captionView,
            RadioButton optionOne, RadioGroup optionGroup, RadioButton optionTwo, TextView hintView,
            TextView footerView, Button doneButton) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.label = label;
        this.enableSwitch = enableSwitch;
        this.iconButton = iconButton;
        this.actionButton = actionButton;
        this.cancelButton = cancelButton;
        this.descriptionView = descriptionView;
        this.resetButton = resetButton;
        this.darkModeSwitch = darkModeSwitch;
        this.autoSaveSwitch = autoSaveSwitch;
        this.captionView = captionView;
        this.optionOne = optionOne;
        this.optionGroup = optionGroup;
        this.optionTwo = optionTwo;
        this.hintView = hintView;
        this.footerView = footerView;
        this.doneButton = doneButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches; a non-null parent only supplies layout params, and the
        // addView below does the attaching, so attachToParent true with a null parent fails there.
        View root = inflater.inflate(AnimRes.settingsScreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsScreenBinding bind(@NonNull View rootView) {
        int id;
        // The eighteen lookups run in order, and the first null breaks out with id still holding
        // that view's id. Only the first missing view is reported, even if several are absent.
        missingId: {
            id = IconRes.settingsPrimaryButton;
            Button primaryButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = IconRes.settingsSecondaryButton;
            Button secondaryButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = IconRes.label;
            TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = IconRes.enableSwitch;
            // The cast requires a SwitchMaterial instance under this id; a platform Switch is not
            // one and would throw ClassCastException instead of reaching the missing-id path.
            SwitchMaterial enableSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (enableSwitch == null) {
                break missingId;
            }

            id = IconRes.backButton;
            ImageButton iconButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (iconButton == null) {
                break missingId;
            }

            id = IconRes.actionButton;
            Button actionButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = IconRes.cancelButton;
            Button cancelButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = IconRes.descriptionView;
            TextView descriptionView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (descriptionView == null) {
                break missingId;
            }

            id = IconRes.resetButton;
            Button resetButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (resetButton == null) {
                break missingId;
            }

            id = IconRes.darkModeSwitch;
            SwitchMaterial darkModeSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (darkModeSwitch == null) {
                break missingId;
            }

            id = IconRes.autoSaveSwitch;
            SwitchMaterial autoSaveSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (autoSaveSwitch == null) {
                break missingId;
            }

            id = IconRes.captionView;
            TextView captionView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (captionView == null) {
                break missingId;
            }

            // optionOne is resolved before optionGroup and optionTwo after it; this order only
            // decides which missing id gets reported first.
            id = IconRes.optionOne;
            RadioButton optionOne = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionOne == null) {
                break missingId;
            }

            id = IconRes.optionGroup;
            RadioGroup optionGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
            if (optionGroup == null) {
                break missingId;
            }

            id = IconRes.optionTwo;
            RadioButton optionTwo = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionTwo == null) {
                break missingId;
            }

            id = IconRes.hintView;
            TextView hintView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (hintView == null) {
                break missingId;
            }

            id = IconRes.footerView;
            TextView footerView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (footerView == null) {
                break missingId;
            }

            id = IconRes.doneButton;
            Button doneButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (doneButton == null) {
                break missingId;
            }

            // The argument order must match the constructor's parameter list exactly. The root
            // cast throws ClassCastException unless the layout's root is a LinearLayout.
            return new SettingsScreenBinding((LinearLayout) rootView, primaryButton, secondaryButton, label,
                    enableSwitch, iconButton, actionButton, cancelButton, descriptionView, resetButton,
                    darkModeSwitch, autoSaveSwitch, captionView, optionOne, optionGroup, optionTwo, hintView,
                    footerView, doneButton);
        }
        // Runs only after a break. getResourceName gives the full package:type/entry name of the
        // failed id, and that name is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
