/*
 * Checks HistoryStore's size cap and its decoding of older single-translation records, using the
 * application context directly without any screen.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;

import app.core.Translation;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history's rules: at most 200 entries, the oldest dropped; entries of the older format still decode. */
@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    @Test
    public void keepsTheNewest200Entries() {
        HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication());
        // 201 adds exceed the cap by one, so "text 0" is dropped. getHistory lists oldest first
        // here: index 0 holds "text 1" and index 199 holds entry 200.
        for (int i = 0; i < 201; i++) {
            store.add(new Exchange("text " + i, "en", "English", List.of(new Translation("ru", "Русский", "текст " + i))));
        }
        List<Exchange> history = store.getHistory();
        assertEquals(200, history.size());
        assertEquals("text 1", history.get(0).getOriginal());
        assertEquals("текст 200", history.get(199).getTranslations().get(0).getText());
    }

    @Test
    public void singleTranslationEntriesOfTheOlderFormatTakeTheirLabelsFromTheCatalog() throws Exception {
        // The older record carries only codes and texts under one-letter keys. The expected value
        // shows that the decoder fills in the language labels "English" and "Русский".
        Exchange old = HistoryStore.codec.decode(new JSONObject("{\"o\":\"hello\",\"s\":\"en\",\"d\":\"ru\",\"t\":\"привет\"}"));
        assertEquals(new Exchange("hello", "en", "English", List.of(new Translation("ru", "Русский", "привет"))), old);
    }
}
