/*
 * Inflates or wraps the editor screen layout and exposes six required child views as final fields
 * beside its LinearLayout root. Both inflate overloads end in bind, which looks each child up by
 * id in a fixed order. bind either returns a fully populated binding or throws naming the first id
 * it could not find. The constructor is private and only bind calls it, so callers get instances
 * through inflate or bind and every field is non-null afterwards.
 */
package app.binding;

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

import app.core.AnimRes;
import app.core.IconRes;
import androidx.viewbinding.ViewBindings;

public final class EditorScreenBinding {

    public final ImageButton backButton;

    public final EditText search;

    public final LinearLayout languageList;

    public final Button continueButton;

    public final TextView onboardingHint;

    public final TextView title;

    private final LinearLayout rootView;

    /**
     * Takes the views in the order bind finds them. continueButton, languageList, search, title
     * and onboardingHint are filled from the views bind found under saveButton, formLayout,
     * editorInputField, editorTitleView and subtitleView.
     */
    private EditorScreenBinding(LinearLayout rootView, ImageButton backButton, Button saveButton,
            LinearLayout formLayout, EditText inputField, TextView titleView, TextView subtitleView) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.continueButton = saveButton;
        this.languageList = formLayout;
        this.search = inputField;
        this.title = titleView;
        this.onboardingHint = subtitleView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static EditorScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditorScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach; a non-null parent still supplies the root's
        // layout params, and the addView below does the attaching. attachToParent true with a null
        // parent therefore fails at addView.
        View root = inflater.inflate(AnimRes.editorScreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EditorScreenBinding bind(@NonNull View rootView) {
        int id;
        // id is declared outside this labeled block so the id that failed survives a break.
        // Reaching the return means all six lookups succeeded.
        missingId: {
            id = IconRes.backButton;
            ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = IconRes.saveButton;
            Button saveButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = IconRes.formLayout;
            LinearLayout formLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (formLayout == null) {
                break missingId;
            }

            id = IconRes.editorInputField;
            EditText inputField = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (inputField == null) {
                break missingId;
            }

            id = IconRes.editorTitleView;
            TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = IconRes.subtitleView;
            TextView subtitleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            // The cast requires the root passed in to be a LinearLayout; any other root type
            // throws ClassCastException here instead of the missing-id exception.
            return new EditorScreenBinding((LinearLayout) rootView, backButton, saveButton, formLayout, inputField,
                    titleView, subtitleView);
        }
        // getResourceName turns the failed numeric id into its full package:type/entry name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
