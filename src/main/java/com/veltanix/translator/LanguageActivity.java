/*
 * Lets the user pick the app's UI language from a searchable list, either during onboarding or
 * later. onCreate sets up the screen for the mode given by the onboarding extra, restores the
 * selected tag and builds the list. Every search edit, and during onboarding every row click,
 * rebuilds the list through applySearch. In onboarding mode a click only moves the checkmark and
 * the Continue button commits selectedTag; otherwise a click commits at once. Committing marks
 * uiLangChosen in the shared preferences, sets the application locales and closes the screen.
 */
package com.veltanix.translator;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import app.binding.EditorScreenBinding;
import app.core.ColorRes;
import app.core.StringRes;
import app.core.UiLanguage;
import app.core.UiLanguages;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

public final class LanguageActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion(null);
    private EditorScreenBinding b;
    private boolean onboarding = true;
    /**
     * Holds the marked tag. It is replaced in onCreate and saved across recreation.
     */
    private String selectedTag = "en";

    private void applyLanguage(String tag) {
        // uiLangChosen is stored in the same preferences file the update service uses.
        // setApplicationLocales then applies the tag app-wide through AppCompat.
        getSharedPreferences("veltanix_translator", MODE_PRIVATE).edit().putBoolean("uiLangChosen", true).apply();
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
        finish();
    }

    private String getSysLangTag() {
        // Reads the tag stored in the string resource of the active locale, so it follows
        // whichever resources Android picked, and normalizes it.
        return UiLanguages.INSTANCE.normalizeTag(getString(StringRes.uiLangTag));
    }

    // Matches the query against both names and the tag of a language.
    private boolean matches(UiLanguage language, String query) {
        // An empty query matches every language. applySearch has already trimmed and lowercased
        // the query.
        if (query.length() == 0) {
            return true;
        }
        String nativeName = language.getAutonym().toLowerCase(Locale.ROOT);
        if (!StringsKt.contains(nativeName, query, false)) {
            String englishName = language.getEnglish().toLowerCase(Locale.ROOT);
            // The tag is compared as it is, not lowercased, so the query matches it only when the
            // tag's own case agrees with the lowercased query.
            if (!StringsKt.contains(englishName, query, false) && !StringsKt.contains(language.getTag(), query, false)) {
                return false;
            }
        }
        return true;
    }

    // During onboarding a click only marks the language; otherwise it is applied at once.
    private void selectLanguage(String tag) {
        if (onboarding) {
            selectedTag = tag;
            Editable text = b.search.getText();
            String query = null;
            if (text != null) {
                query = text.toString();
            }
            // Rebuilding with the current search text moves the checkmark without losing the
            // filter.
            applySearch(query == null ? "" : query);
            return;
        }
        applyLanguage(tag);
    }

    private int resolveThemeAttr(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        // Returns 0 if the attribute does not resolve to a resource.
        return value.resourceId;
    }

    private void applySearch(String q) {
        b.languageList.removeAllViews();
        String query = StringsKt.trim(q).toString().toLowerCase(Locale.ROOT);
        // Converts dp to pixels and truncates: at density 2.0 this gives 28 and 32 px, and at 1.5
        // it gives 21 and 24.
        int horizontalPadding = (int) (14 * getResources().getDisplayMetrics().density);
        int verticalPadding = (int) (16 * getResources().getDisplayMetrics().density);
        // The whole list is rebuilt on each call, with rows in the order of
        // UiLanguages.getLanguages.
        for (UiLanguage language : UiLanguages.INSTANCE.getLanguages()) {
            if (matches(language, query)) {
                String tag = language.getTag();
                boolean selected = tag.equals(selectedTag);
                TextView row = new TextView(this);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                String label = language.getDisplayName();
                if (selected) {
                    // The selected row gets two spaces and a check mark appended, and is drawn in
                    // the accent colour.
                    label = label + "  \u2713";
                }
                row.setText(label);
                row.setSelected(selected);
                row.setTextSize(17.0F);
                row.setTextColor(getColor(selected ? ColorRes.accent : ColorRes.textPrimary));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                row.setBackgroundResource(resolveThemeAttr(android.R.attr.selectableItemBackground));
                // tag is a per-row local, so each listener selects its own language.
                row.setOnClickListener(view -> selectLanguage(tag));
                b.languageList.addView(row);
            }
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        b = EditorScreenBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        // A missing extra means onboarding mode.
        onboarding = getIntent().getBooleanExtra("onboarding", true);
        // Passes the saved tag, which is null on first creation, together with the system tag, so
        // an unapplied choice survives recreation.
        selectedTag = UiLanguages.INSTANCE.resolveLanguage(state != null ? state.getString("selectedTag") : null, getSysLangTag());
        if (onboarding) {
            b.title.setText(StringRes.chooseLanguage);
            b.onboardingHint.setVisibility(View.VISIBLE);
            b.continueButton.setVisibility(View.VISIBLE);
            b.backButton.setVisibility(View.GONE);
            // The lambda reads selectedTag at click time, so it commits the most recently marked
            // language, not the one marked at setup.
            b.continueButton.setOnClickListener(view -> applyLanguage(selectedTag));
        } else {
            b.title.setText(StringRes.language);
            b.onboardingHint.setVisibility(View.GONE);
            b.continueButton.setVisibility(View.GONE);
            b.backButton.setVisibility(View.VISIBLE);
            // Back leaves the screen without changing the locale.
            b.backButton.setOnClickListener(view -> finish());
        }
        TextView search = b.search;
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String query;
                if (editable != null) {
                    query = editable.toString();
                } else {
                    query = null;
                }
                // Every edit rebuilds the list from scratch.
                applySearch(query == null ? "" : query);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        // Builds the list once with no filter.
        applySearch("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the tag lets onCreate restore it after rotation or process recreation.
        outState.putString("selectedTag", selectedTag);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
