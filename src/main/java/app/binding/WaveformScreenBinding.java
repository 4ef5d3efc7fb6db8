/*
 * Inflates or wraps the waveform screen layout and gives typed access to its children: transport
 * ImageButtons, text views, nested layouts, a ScrollView, a ProgressBar, an EditText, an
 * AppCompatButton and a custom WaveformView. Both inflate overloads inflate the layout detached
 * and pass the root to bind. bind resolves each id in a fixed order inside a labeled block and
 * calls the private constructor once all are found. Because instances come only from bind, callers
 * obtain them through inflate or bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import app.core.AnimRes;
import app.core.IconRes;
import androidx.viewbinding.ViewBindings;

import com.veltanix.translator.ui.WaveformView;

/**
 * Holds every one of the 39 views of the waveform screen plus its LinearLayout root. bind fails on
 * the first one it cannot find, so a binding never holds a null view.
 */
public final class WaveformScreenBinding {

    public final ImageButton clearButton;

    public final FrameLayout containerLayout;

    public final TextView durationView;

    /**
     * divider is kept as a plain View, so bind applies no cast and accepts any view type under
     * IconRes.divider.
     */
    public final View divider;

    public final ImageButton copyButton;

    public final ImageButton deleteButton;

    public final TextView errorView;

    public final ImageButton pauseButton;

    public final ImageButton playButton;

    public final ImageButton closeButton;

    public final LinearLayout progressLayout;

    public final ImageButton shareButton;

    public final LinearLayout leftLayout;

    public final LinearLayout header;

    public final LinearLayout rightLayout;

    public final EditText inputField;

    public final LinearLayout controlsLayout;

    public final TextView labelView;

    public final ImageButton recordButton;

    public final ImageButton micButton;

    public final TextView noteView;

    public final TextView infoView;

    public final TextView sourceView;

    /**
     * waveformView is the app's own view class; the layout must declare that class under
     * IconRes.waveformView or the cast in bind fails.
     */
    public final WaveformView waveformView;

    public final ImageButton rewindButton;

    /**
     * scrollView must be an android.widget.ScrollView instance; a NestedScrollView is not a
     * subclass of it and would fail the cast in bind.
     */
    public final ScrollView scrollView;

    public final ImageButton stopButton;

    public final TextView translatedView;

    public final LinearLayout panelLayout;

    public final TextView statusView;

    public final ImageButton skipButton;

    /**
     * translateButton is typed as AppCompatButton, so the view inflated under this id must be an
     * AppCompatButton instance or the cast in bind throws.
     */
    public final AppCompatButton translateButton;

    public final TextView originalView;

    public final TextView titleView;

    public final ImageButton swapButton;

    public final TextView timeView;

    public final ProgressBar progressBar;

    public final ImageButton forwardButton;

    /**
     * badgeView, like divider, is an uncast View, so bind only checks that it is present.
     */
    public final View badgeView;

    /**
     * rootView is the view handed to bind, cast to LinearLayout; getRoot returns this same
     * instance.
     */
    private final LinearLayout rootView;

    /**
     * Parameters follow bind's lookup order, which differs from the field declaration order.
     * Fourteen ImageButton and eleven TextView parameters sit among them, so a transposed argument
     * still compiles and silently wires one view into another's field.
     */
    private WaveformScreenBinding(LinearLayout rootView, LinearLayout header, FrameLayout containerLayout,
            ImageButton recordButton, ImageButton playButton, ImageButton stopButton, ImageButton pauseButton,
            ImageButton skipButton, ImageButton rewindButton, ImageButton forwardButton, ImageButton micButton,
            LinearLayout controlsLayout, View divider, LinearLayout panelLayout, ImageButton closeButton,
            TextView timeView, LinearLayout progressLayout, TextView durationView, TextView statusView,
            ImageButton shareButton, ProgressBar progressBar, TextView titleView, LinearLayout leftLayout,
            LinearLayout rightLayout, ScrollView scrollView, ImageButton copyButton, TextView sourceView,
            ImageButton deleteButton, AppCompatButton translateButton, ImageButton swapButton, TextView originalView,
            TextView translatedView, TextView noteView, TextView errorView, TextView infoView,
            TextView labelView, EditText inputField, ImageButton clearButton,
            WaveformView waveformView, View badgeView) {
        this.rootView = rootView;
        this.header = header;
        this.containerLayout = containerLayout;
        this.recordButton = recordButton;
        this.playButton = playButton;
        this.stopButton = stopButton;
        this.pauseButton = pauseButton;
        this.skipButton = skipButton;
        this.rewindButton = rewindButton;
        this.forwardButton = forwardButton;
        this.micButton = micButton;
        this.controlsLayout = controlsLayout;
        this.divider = divider;
        this.panelLayout = panelLayout;
        this.closeButton = closeButton;
        this.timeView = timeView;
        this.progressLayout = progressLayout;
        this.durationView = durationView;
        this.statusView = statusView;
        this.shareButton = shareButton;
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.scrollView = scrollView;
        this.copyButton = copyButton;
        this.sourceView = sourceView;
        this.deleteButton = deleteButton;
        this.translateButton = translateButton;
        this.swapButton = swapButton;
        this.originalView = originalView;
        this.translatedView = translatedView;
        this.noteView = noteView;
        this.errorView = errorView;
        this.infoView = infoView;
        this.labelView = labelView;
        this.inputField = inputField;
        this.clearButton = clearButton;
        this.waveformView = waveformView;
        this.badgeView = badgeView;
    }

    /**
     * Returns the LinearLayout that bind received; when attachToParent was false, the caller still
     * has to add it to a view hierarchy.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WaveformScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has nothing to build layout params from, so the root gets
        // none until it is added somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WaveformScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always called with attach false; a non-null parent only supplies layout
        // params, and the explicit addView does the attaching. attachToParent true with a null
        // parent fails at addView.
        View root = inflater.inflate(AnimRes.waveformScreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WaveformScreenBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so its last assigned value survives a break and
        // can name the missing view.
        int id;
        missingId: {
            // Lookups run in constructor parameter order, starting with header. For example, if
            // header is present but containerLayout is not, the second lookup breaks out and the
            // message names containerLayout's resource entry.
            id = IconRes.header;
            LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = IconRes.containerLayout;
            FrameLayout containerLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (containerLayout == null) {
                break missingId;
            }

            id = IconRes.recordButton;
            ImageButton recordButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (recordButton == null) {
                break missingId;
            }

            id = IconRes.playButton;
            ImageButton playButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }

            id = IconRes.stopButton;
            ImageButton stopButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (stopButton == null) {
                break missingId;
            }

            id = IconRes.pauseButton;
            ImageButton pauseButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (pauseButton == null) {
                break missingId;
            }

            id = IconRes.skipButton;
            ImageButton skipButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (skipButton == null) {
                break missingId;
            }

            id = IconRes.rewindButton;
            ImageButton rewindButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (rewindButton == null) {
                break missingId;
            }

            id = IconRes.forwardButton;
            ImageButton forwardButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (forwardButton == null) {
                break missingId;
            }

            id = IconRes.micButton;
            ImageButton micButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (micButton == null) {
                break missingId;
            }

            id = IconRes.controlsLayout;
            LinearLayout controlsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (controlsLayout == null) {
                break missingId;
            }

            id = IconRes.divider;
            // No cast here because divider is typed as View; the null check is the only
            // requirement placed on it.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = IconRes.panelLayout;
            LinearLayout panelLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (panelLayout == null) {
                break missingId;
            }

            id = IconRes.closeButton;
            ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = IconRes.timeView;
            TextView timeView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (timeView == null) {
                break missingId;
            }

            id = IconRes.progressLayout;
            LinearLayout progressLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }

            id = IconRes.durationView;
            TextView durationView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (durationView == null) {
                break missingId;
            }

            id = IconRes.statusView;
            TextView statusView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statusView == null) {
                break missingId;
            }

            id = IconRes.shareButton;
            ImageButton shareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = IconRes.progressBar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // The titleView field is filled from the waveform-specific title id, not the one the
            // list binding uses.
            id = IconRes.waveformTitleView;
            TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = IconRes.leftLayout;
            LinearLayout leftLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (leftLayout == null) {
                break missingId;
            }

            id = IconRes.rightLayout;
            LinearLayout rightLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (rightLayout == null) {
                break missingId;
            }

            id = IconRes.scrollView;
            ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = IconRes.copyButton;
            ImageButton copyButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (copyButton == null) {
                break missingId;
            }

            id = IconRes.sourceView;
            TextView sourceView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (sourceView == null) {
                break missingId;
            }

            id = IconRes.deleteButton;
            ImageButton deleteButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = IconRes.translateButton;
            // A view of another button type under this id throws ClassCastException here rather
            // than taking the missing-id path.
            AppCompatButton translateButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (translateButton == null) {
                break missingId;
            }

            id = IconRes.swapButton;
            ImageButton swapButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (swapButton == null) {
                break missingId;
            }

            id = IconRes.originalView;
            TextView originalView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (originalView == null) {
                break missingId;
            }

            id = IconRes.translatedView;
            TextView translatedView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (translatedView == null) {
                break missingId;
            }

            id = IconRes.noteView;
            TextView noteView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (noteView == null) {
                break missingId;
            }

            id = IconRes.errorView;
            TextView errorView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = IconRes.infoView;
            TextView infoView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (infoView == null) {
                break missingId;
            }

            id = IconRes.labelView;
            TextView labelView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (labelView == null) {
                break missingId;
            }

            // inputField comes from IconRes.waveformInputField, an id distinct from the one the
            // editor binding uses for its EditText.
            id = IconRes.waveformInputField;
            EditText inputField = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (inputField == null) {
                break missingId;
            }

            id = IconRes.clearButton;
            ImageButton clearButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (clearButton == null) {
                break missingId;
            }

            id = IconRes.waveformView;
            // This cast ties the binding to WaveformView; a layout declaring a different class
            // under this id throws ClassCastException instead of the missing-id
            // NullPointerException.
            WaveformView waveformView = (WaveformView) ViewBindings.findChildViewById(rootView, id);
            if (waveformView == null) {
                break missingId;
            }

            id = IconRes.badgeView;
            // badgeView is uncast as well, so any view type under IconRes.badgeView satisfies this
            // check.
            View badgeView = ViewBindings.findChildViewById(rootView, id);
            if (badgeView == null) {
                break missingId;
            }

            // Reached only when every lookup succeeds. The arguments must stay in constructor
            // order, and the root cast throws ClassCastException unless the layout's root is a
            // LinearLayout.
            return new WaveformScreenBinding((LinearLayout) rootView, header, containerLayout, recordButton,
                    playButton, stopButton, pauseButton, skipButton, rewindButton, forwardButton, micButton,
                    controlsLayout, divider, panelLayout, closeButton, timeView, progressLayout, durationView,
                    statusView, shareButton, progressBar, titleView, leftLayout, rightLayout, scrollView,
                    copyButton, sourceView, deleteButton, translateButton, swapButton, originalView,
                    translatedView, noteView, errorView, infoView, labelView, inputField, clearButton,
                    waveformView, badgeView);
        }
        // getResourceName converts the failed numeric id into its full package:type/entry name for
        // the message. Callers see an unchecked NullPointerException, so nothing forces them to
        // catch it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
