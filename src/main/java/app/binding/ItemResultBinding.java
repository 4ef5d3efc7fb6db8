package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.veltanix.translator.R;

/**
 * Holds the views of one history row: the source and up to two translations, each with its
 * language, text, speak and copy buttons. The second translation's group and divider are hidden,
 * not removed, when a row has no second translation.
 */
public final class ItemResultBinding {

    public final ImageButton firstCopy;

    public final TextView firstLanguage;

    public final ImageButton firstSpeak;

    public final TextView firstText;

    public final View secondDivider;

    public final LinearLayout secondGroup;

    public final ImageButton secondCopy;

    public final TextView secondLanguage;

    public final ImageButton secondSpeak;

    public final TextView secondText;

    public final ImageButton srcCopy;

    public final TextView srcLanguage;

    public final ImageButton srcSpeak;

    public final TextView srcText;

    private final LinearLayout rootView;

    private ItemResultBinding(LinearLayout rootView, ImageButton firstCopy, TextView firstLanguage, ImageButton firstSpeak, TextView firstText, View secondDivider, LinearLayout secondGroup, ImageButton secondCopy, TextView secondLanguage, ImageButton secondSpeak, TextView secondText, ImageButton srcCopy, TextView srcLanguage, ImageButton srcSpeak, TextView srcText) {
        this.rootView = rootView;
        this.firstCopy = firstCopy;
        this.firstLanguage = firstLanguage;
        this.firstSpeak = firstSpeak;
        this.firstText = firstText;
        this.secondDivider = secondDivider;
        this.secondGroup = secondGroup;
        this.secondCopy = secondCopy;
        this.secondLanguage = secondLanguage;
        this.secondSpeak = secondSpeak;
        this.secondText = secondText;
        this.srcCopy = srcCopy;
        this.srcLanguage = srcLanguage;
        this.srcSpeak = srcSpeak;
        this.srcText = srcText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_result, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemResultBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.firstCopy;
            ImageButton firstCopy = ViewBindings.findChildViewById(rootView, id);
            if (firstCopy == null) {
                break missingId;
            }

            id = R.id.firstLanguage;
            TextView firstLanguage = ViewBindings.findChildViewById(rootView, id);
            if (firstLanguage == null) {
                break missingId;
            }

            id = R.id.firstSpeak;
            ImageButton firstSpeak = ViewBindings.findChildViewById(rootView, id);
            if (firstSpeak == null) {
                break missingId;
            }

            id = R.id.firstText;
            TextView firstText = ViewBindings.findChildViewById(rootView, id);
            if (firstText == null) {
                break missingId;
            }

            id = R.id.secondDivider;
            View secondDivider = ViewBindings.findChildViewById(rootView, id);
            if (secondDivider == null) {
                break missingId;
            }

            id = R.id.secondGroup;
            LinearLayout secondGroup = ViewBindings.findChildViewById(rootView, id);
            if (secondGroup == null) {
                break missingId;
            }

            id = R.id.secondCopy;
            ImageButton secondCopy = ViewBindings.findChildViewById(rootView, id);
            if (secondCopy == null) {
                break missingId;
            }

            id = R.id.secondLanguage;
            TextView secondLanguage = ViewBindings.findChildViewById(rootView, id);
            if (secondLanguage == null) {
                break missingId;
            }

            id = R.id.secondSpeak;
            ImageButton secondSpeak = ViewBindings.findChildViewById(rootView, id);
            if (secondSpeak == null) {
                break missingId;
            }

            id = R.id.secondText;
            TextView secondText = ViewBindings.findChildViewById(rootView, id);
            if (secondText == null) {
                break missingId;
            }

            id = R.id.srcCopy;
            ImageButton srcCopy = ViewBindings.findChildViewById(rootView, id);
            if (srcCopy == null) {
                break missingId;
            }

            id = R.id.srcLanguage;
            TextView srcLanguage = ViewBindings.findChildViewById(rootView, id);
            if (srcLanguage == null) {
                break missingId;
            }

            id = R.id.srcSpeak;
            ImageButton srcSpeak = ViewBindings.findChildViewById(rootView, id);
            if (srcSpeak == null) {
                break missingId;
            }

            id = R.id.srcText;
            TextView srcText = ViewBindings.findChildViewById(rootView, id);
            if (srcText == null) {
                break missingId;
            }

            return new ItemResultBinding((LinearLayout) rootView, firstCopy, firstLanguage, firstSpeak, firstText, secondDivider, secondGroup, secondCopy, secondLanguage, secondSpeak, secondText, srcCopy, srcLanguage, srcSpeak, srcText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
