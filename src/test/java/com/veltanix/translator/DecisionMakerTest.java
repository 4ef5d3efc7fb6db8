/*
 * Plain JUnit tests, with no Robolectric, of DecisionMaker. Given a request number, the current
 * number and a flag, it decides what to do with a loaded exchange or a failure, returning a Kind
 * plus three booleans. The fixtures are an exchange with no translations and one with a single
 * German translation.
 */
package com.veltanix.translator;

import static org.junit.Assert.assertEquals;

import app.core.Translation;
import java.util.Collections;
import org.junit.Test;

public class DecisionMakerTest {
    private final DecisionMaker d = DecisionMaker.INSTANCE;
    private final Exchange empty = new Exchange("hi", "en", "English", Collections.emptyList());
    private final Exchange full = new Exchange("hi", "en", "English",
            Collections.singletonList(new Translation("de", "Deutsch", "hallo")));

    @Test
    public void loadedStaleFirstThenEmptyThenShow() {
        DecisionMaker.Decision none = new DecisionMaker.Decision(DecisionMaker.Kind.STALE, false, false, false);
        // When the first number differs from the current one, the result is STALE with every flag
        // false, whatever the content.
        assertEquals(none, d.decideLoaded(1, 2, empty, true));
        // With matching numbers and no translations the result is EMPTY. The last argument sets
        // the first and third booleans; the second is true either way.
        assertEquals(new DecisionMaker.Decision(DecisionMaker.Kind.EMPTY, true, true, true), d.decideLoaded(2, 2, empty, true));
        assertEquals(new DecisionMaker.Decision(DecisionMaker.Kind.EMPTY, false, true, false), d.decideLoaded(2, 2, empty, false));
        // An exchange with a translation is SHOW with every flag false.
        assertEquals(new DecisionMaker.Decision(DecisionMaker.Kind.SHOW, false, false, false), d.decideLoaded(3, 3, full, true));
    }

    @Test
    public void failureIsDroppedWhenStaleAndToastsOnlyWithOldContent() {
        assertEquals(DecisionMaker.Kind.STALE, d.decideFailure(1, 2, true).getKind());
        // A current failure is FAILED, and the last argument sets the first and third booleans.
        assertEquals(new DecisionMaker.Decision(DecisionMaker.Kind.FAILED, true, false, true), d.decideFailure(2, 2, true));
        assertEquals(new DecisionMaker.Decision(DecisionMaker.Kind.FAILED, false, false, false), d.decideFailure(2, 2, false));
    }
}
