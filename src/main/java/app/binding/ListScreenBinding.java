/*
 * Inflates or wraps the list screen layout and exposes its LinearLayout root, two ImageButtons, a
 * title TextView and a RecyclerView as final fields. inflate hands the inflated root to bind,
 * which resolves the four children by id in order. bind throws naming the first absent child, so a
 * returned binding never carries a missing view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AnimRes;
import app.core.IconRes;
import androidx.viewbinding.ViewBindings;

public final class ListScreenBinding {

    public final ImageButton primaryButton;

    public final RecyclerView recyclerView;

    public final ImageButton secondaryButton;

    public final TextView titleView;

    private final LinearLayout rootView;

    /**
     * primaryButton and secondaryButton share a type, so swapping them here or in the call from
     * bind would still compile and silently wire each field to the other view.
     */
    private ListScreenBinding(LinearLayout rootView, ImageButton primaryButton, ImageButton secondaryButton,
            TextView titleView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.titleView = titleView;
        this.recyclerView = recyclerView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching happens through addView rather than the inflater; with attachToParent true the
        // parent must be non-null.
        View root = inflater.inflate(AnimRes.listScreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListScreenBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // primaryButton comes from IconRes.backButton, while secondaryButton and titleView use
            // list-specific ids.
            id = IconRes.backButton;
            ImageButton primaryButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = IconRes.listSecondaryButton;
            ImageButton secondaryButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = IconRes.listTitleView;
            TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = IconRes.recyclerView;
            // The cast throws ClassCastException if the layout holds some other view type under
            // this id, rather than taking the missing-id path.
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            return new ListScreenBinding((LinearLayout) rootView, primaryButton, secondaryButton, titleView,
                    recyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
