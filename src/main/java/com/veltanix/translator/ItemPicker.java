/*
 * Shows a searchable single-choice dialog over a list of Item entries and reports the picked
 * item's position in the original list. show places an EditText above a ListView, fills the
 * adapter through applyFilter with an empty query, and attaches a SearchTextWatcher that calls
 * filter on every edit. applyFilter rewrites two shared lists in place: indices maps each visible
 * row to its position in items, and labels backs the adapter. A row click looks up that row's
 * original index, passes it to onPick and dismisses the dialog.
 */
package com.veltanix.translator;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class ItemPicker {
    public static final ItemPicker shared = new ItemPicker();

    /**
     * label is the text shown in the list; terms are the strings matched against the search query.
     */
    public static final class Item {
        private final String label;
        private final List terms;

        public Item(String label, List terms) {
            this.label = label;
            this.terms = terms;
        }

        public final String getLabel() {
            return this.label;
        }

        public final List getTerms() {
            return this.terms;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Item)) {
                return false;
            }
            Item other = (Item) o;
            if (!Objects.equals(label, other.label)) {
                return false;
            }
            if (!Objects.equals(terms, other.terms)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return label.hashCode() * 31 + terms.hashCode();
        }

        @Override
        public String toString() {
            return "Item(label=" + label + ", terms=" + terms + ")";
        }
    }

    private ItemPicker() {
    }

    /**
     * Public entry point that SearchTextWatcher uses to reach applyFilter.
     */
    public static final void filter(ArrayList indices, ArrayList labels, List items, ArrayAdapter adapter, String query) {
        applyFilter(indices, labels, items, adapter, query);
    }

    /**
     * Converts dp to pixels by truncation, e.g. density 2.75 and 20 give 55.
     */
    private static final int scale(float density, int value) {
        return (int) (value * density);
    }

    // Keeps the items whose search terms contain the query; an empty query keeps all items.
    private static final void applyFilter(ArrayList indices, ArrayList labels, List items, ArrayAdapter adapter, String query) {
        // Query and terms are both lowercased with Locale.ROOT, so matching is a case-insensitive
        // substring test that does not depend on the device locale. " Fr " matches the term
        // "French".
        String trimmed = StringsKt.trim((CharSequence) query).toString();
        String lowerQuery = trimmed.toLowerCase(Locale.ROOT);
        // Both lists are cleared and refilled rather than replaced, because the adapter and the
        // click handler hold these exact objects and rely on them staying aligned row for row.
        indices.clear();
        labels.clear();
        int i = 0;
        for (Object element : items) {
            int next = i + 1;
            // Throws if the running index overflows int.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            Item item = (Item) element;
            if (lowerQuery.length() != 0) {
                boolean matched = false;
                // An item with an empty terms list never matches a non-empty query.
                if (item.getTerms() == null || !item.getTerms().isEmpty()) {
                    Iterator it = item.getTerms().iterator();
                    while (it.hasNext()) {
                        String term = (String) it.next();
                        String lowerTerm = term.toLowerCase(Locale.ROOT);
                        if (StringsKt.contains(lowerTerm, lowerQuery, false)) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (matched) {
                    // Stores the position in items, not in the filtered list. If only items 2 and
                    // 5 match, visible row 1 maps to 5.
                    indices.add(Integer.valueOf(i));
                    labels.add(item.getLabel());
                }
            } else {
                indices.add(Integer.valueOf(i));
                labels.add(item.getLabel());
            }
            i = next;
        }
        // Called after both lists are final, so the ListView redraws from the new labels.
        adapter.notifyDataSetChanged();
    }

    /**
     * position is the visible row; indices turns it into the original item index before onPick
     * sees it.
     */
    private static final void onItemPicked(Function1 onPick, ArrayList indices, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        onPick.invoke(indices.get(position));
        dialog.dismiss();
    }

    public static final void show(Context ctx, String title, String searchHint, List items, Function1<? super Integer, kotlin.Unit> onPick) {
        float density = ctx.getResources().getDisplayMetrics().density;
        EditText editText = new EditText(ctx);
        editText.setHint(searchHint);
        editText.setSingleLine();
        // 3 is the IME search action, so the keyboard shows a search key.
        editText.setImeOptions(3);
        ListView listView = new ListView(ctx);
        LinearLayout linearLayout = new LinearLayout(ctx);
        // Orientation 1 is vertical; in the layout params below, -1 is match_parent and -2 is
        // wrap_content.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(scale(density, 20), scale(density, 8), scale(density, 20), 0);
        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
        // The list height is 380 dp or half the screen height, whichever is smaller.
        linearLayout.addView(listView, new LinearLayout.LayoutParams(-1, Math.min(scale(density, 380), ctx.getResources().getDisplayMetrics().heightPixels / 2)));
        ArrayList indices = new ArrayList();
        ArrayList labels = new ArrayList();
        ArrayAdapter arrayAdapter = new ArrayAdapter(ctx, android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(arrayAdapter);
        // The empty query lists every item before the user types.
        applyFilter(indices, labels, items, arrayAdapter, "");
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setView(linearLayout).setNegativeButton(android.R.string.cancel, null).create();
        // The dialog is created first so the click handler can dismiss it.
        listView.setOnItemClickListener((parent, view, position, id) -> onItemPicked(onPick, indices, dialog, parent, view, position, id));
        editText.addTextChangedListener(new SearchTextWatcher(indices, labels, items, arrayAdapter));
        dialog.show();
    }
}
