/*
 * Persists a list of Exchange records as one JSON array string in private SharedPreferences,
 * rereading and rewriting the whole array on every change. Each public method takes the static
 * lock, loads the array through loadHistory, edits the list in memory and writes it back through
 * saveHistory, which encodes each entry with the shared HistoryCodec. HistoryCodec turns an
 * Exchange into a compact JSON object and back, and also reads an older single-translation layout.
 * add caps the history at 200 entries, and saveHistory trims it toward 500000 characters, oldest
 * first.
 */
package com.veltanix.translator;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.Lang;
import app.core.LanguageCatalog;
import app.core.Translation;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the translation history as one JSON array string under "history" in the "veltanix_translator"
 * preferences. The lock is static because every instance reads and writes that same key, so each
 * read-modify-write must stay serialized across instances.
 */
public final class HistoryStore {
    /**
     * Public and static so that ShownStateCodec stores exchanges in the same object layout as
     * history entries.
     */
    public static final HistoryCodec codec = new HistoryCodec();
    private static final Object lock = new Object();
    private final SharedPreferences prefs;

    public HistoryStore(Context context) {
        this.prefs = context.getSharedPreferences("veltanix_translator", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new mutable list; a missing key reads as "[]", and text that is not a JSON array
     * gives an empty list instead of an error. Every caller in this class holds lock around it.
     */
    private final ArrayList loadHistory() {
        ArrayList arrayList = new ArrayList();
        JSONArray jSONArray;
        try {
            jSONArray = new JSONArray(this.prefs.getString("history", "[]"));
        } catch (Throwable th) {
            jSONArray = null;
        }
        if (jSONArray != null) {
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    arrayList.add(codec.decode(jSONArray.getJSONObject(i)));
                } catch (Throwable th2) {
                    // Entries that cannot be decoded are skipped.
                }
            }
        }
        return arrayList;
    }

    private final void saveHistory(List list) {
        List<Exchange> list2 = list;
        // Each entry is encoded to its final JSON text first, so the size check below measures
        // exactly what will be stored.
        ArrayList encoded = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
        for (Exchange exchange : list2) {
            encoded.add(codec.encode(exchange).toString());
        }
        Iterator it = encoded.iterator();
        int totalLength = 0;
        while (it.hasNext()) {
            // Each entry counts its length plus one for the comma that joins it. Three entries of
            // 10 characters give 33, while the joined text is 32 characters plus two brackets.
            totalLength += ((String) it.next()).length() + 1;
        }
        // Drop the oldest entries while the serialized history is too large, always keeping the newest one.
        int firstKept = 0;
        // Entries of 300000 and 250000 characters total 550002, so the first is dropped and 250001
        // remains. An empty list gives size() - 1 = -1, so the loop does not run.
        while (totalLength > 500000 && firstKept < encoded.size() - 1) {
            totalLength -= ((String) encoded.get(firstKept)).length() + 1;
            firstKept++;
        }
        // A limit of -1 means no truncation, so "..." never appears. The pieces are already JSON
        // objects, so the result is a valid array, and an empty list gives "[]".
        String json = CollectionsKt.joinToString(encoded.subList(firstKept, encoded.size()), ",", "[", "]", -1, "...", null);
        SharedPreferences.Editor edit = this.prefs.edit();
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // loadHistory under lock sees this value.
        edit.putString("history", json).apply();
    }

    /**
     * The new exchange becomes the last and newest entry. The 200 cap removes from index 0, and
     * saveHistory may drop further old entries by size.
     */
    public final void add(Exchange exchange) {
        synchronized (lock) {
            ArrayList loadHistory = loadHistory();
            loadHistory.add(exchange);
            while (loadHistory.size() > 200) {
                loadHistory.remove(0);
            }
            saveHistory(loadHistory);
        }
    }

    /**
     * Each call builds a new list, so a caller can change it without touching the stored history.
     */
    public final List<Exchange> getHistory() {
        ArrayList loadHistory;
        synchronized (lock) {
            loadHistory = loadHistory();
        }
        return loadHistory;
    }

    /**
     * Saving an empty list stores "[]".
     */
    public final void clear() {
        synchronized (lock) {
            saveHistory(CollectionsKt.emptyList());
        }
    }

    /**
     * Overwrites only the newest entry. On an empty history nothing is written.
     */
    public final void replaceLast(Exchange exchange) {
        synchronized (lock) {
            ArrayList loadHistory = loadHistory();
            if (!loadHistory.isEmpty()) {
                loadHistory.set(loadHistory.size() - 1, exchange);
                saveHistory(loadHistory);
            }
        }
    }

    public static final class HistoryCodec {

        /**
         * Writes "o", "sc", "sl" and a "tr" array of {"c","l","t"} objects. A JSONException from
         * put is rethrown unchecked through sneakyThrow.
         */
        public final JSONObject encode(Exchange exchange) {
            try {
                JSONArray translations = new JSONArray();
                for (Translation translation : exchange.getTranslations()) {
                    translations.put(new JSONObject().put("c", translation.getCode()).put("l", translation.getLabel()).put("t", translation.getText()));
                }
                return new JSONObject().put("o", exchange.getOriginal()).put("sc", exchange.getSrcCode()).put("sl", exchange.getSrcLabel()).put("tr", translations);
            } catch (JSONException ex) {
                throw sneakyThrow(ex);
            }
        }

        /**
         * The layout is chosen by whether "tr" is present. optString returns "" for a missing key,
         * so absent fields become empty strings. A "tr" item that is not an object throws
         * JSONException, and loadHistory then skips the whole entry.
         */
        public final Exchange decode(JSONObject o) throws JSONException {
            if (o.has("tr")) {
                ArrayList translations = new ArrayList();
                JSONArray items = o.optJSONArray("tr");
                // A "tr" key whose value is not an array decodes as zero translations.
                if (items == null) {
                    items = new JSONArray();
                }
                int length = items.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = items.getJSONObject(i);
                    String code = item.optString("c");
                    String label = item.optString("l");
                    String text = item.optString("t");
                    translations.add(new Translation(code, label, text));
                }
                String original = o.optString("o");
                String srcCode = o.optString("sc");
                String srcLabel = o.optString("sl");
                return new Exchange(original, srcCode, srcLabel, translations);
            }
            // Older entries store a single translation with source and target language codes.
            String srcCode = o.optString("s");
            String dstCode = o.optString("d");
            LanguageCatalog catalog = LanguageCatalog.instance;
            // Legacy entries store only language codes, so both labels come from the native names
            // in LanguageCatalog.
            String srcLabel = catalog.findByCode(srcCode).getNativeName();
            Lang dstLang = catalog.findByCode(dstCode);
            String original = o.optString("o");
            String dstLabel = dstLang.getNativeName();
            String text = o.optString("t");
            List translations = CollectionsKt.listOf(new Translation(dstCode, dstLabel, text));
            return new Exchange(original, srcCode, srcLabel, translations);
        }

        private HistoryCodec() {
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so the original checked exception propagates unchanged. The
            // RuntimeException return type lets callers write throw.
            throw (T) thrown;
        }
    }
}
