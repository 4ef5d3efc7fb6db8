/*
 * Inflates or wraps the footer bar layout and exposes its LinearLayout root plus two required
 * children, menuButton and contentLayout. inflate always delegates to bind, which throws a
 * NullPointerException naming the first missing id rather than returning a partial binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.AnimRes;
import app.core.IconRes;
import androidx.viewbinding.ViewBindings;

public final class FooterBarBinding {

    public final LinearLayout contentLayout;

    public final ImageButton menuButton;

    private final LinearLayout rootView;

    private FooterBarBinding(LinearLayout rootView, ImageButton menuButton, LinearLayout contentLayout) {
        this.rootView = rootView;
        this.menuButton = menuButton;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FooterBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FooterBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is left to the explicit addView, so during inflation the parent only supplies
        // layout params; attachToParent true needs a non-null parent.
        View root = inflater.inflate(AnimRes.footerBar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FooterBarBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // menuButton is looked up under IconRes.backButton, the same id the editor, list and
            // settings bindings use for one of their own button fields.
            id = IconRes.backButton;
            ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            id = IconRes.contentLayout;
            LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            // Reached only when both lookups succeed; the root must be a LinearLayout or the cast
            // throws ClassCastException.
            return new FooterBarBinding((LinearLayout) rootView, menuButton, contentLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
