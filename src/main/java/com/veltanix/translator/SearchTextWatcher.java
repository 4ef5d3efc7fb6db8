/*
 * Reruns ItemPicker's filter each time the search text changes, refilling the indices and labels
 * lists that back the picker's adapter. It holds the same list and adapter objects that show
 * created, so each refill appears in the open dialog.
 */
package com.veltanix.translator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public final class SearchTextWatcher implements TextWatcher {
    final ArrayAdapter adapter;
    final ArrayList indices;
    final List items;
    final ArrayList labels;

    public SearchTextWatcher(ArrayList indices, ArrayList labels, List items, ArrayAdapter adapter) {
        this.indices = indices;
        this.labels = labels;
        this.items = items;
        this.adapter = adapter;
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        // A null Editable counts as an empty query, which lists all items again.
        String text = editable != null ? editable.toString() : null;
        if (text == null) {
            text = "";
        }
        ItemPicker.filter(indices, labels, items, adapter, text);
    }

    /**
     * Only afterTextChanged drives filtering; this callback and the next are left empty.
     */
    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
