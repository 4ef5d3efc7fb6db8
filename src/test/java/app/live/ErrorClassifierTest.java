/*
 * Checks ErrorClassifier in two parts. errorReason turns an HTTP status and body into a reason
 * that ends a batch, or null when the batch may go on. normalizeReason reduces any reason string
 * to a coarse kind.
 */
package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorClassifierTest {
    private final ErrorClassifier c = ErrorClassifier.INSTANCE;

    @Test
    public void onlyQuotaAndOversizeEndABatch() {
        // The limit is read from the body even when it is a string; without one, "?" is used.
        assertEquals("quota_exceeded:60", c.errorReason(429, "{\"error\":\"quota_exceeded\",\"limit\":\"60\"}"));
        assertEquals("quota_exceeded:?", c.errorReason(429, "{\"error\":\"quota_exceeded\"}"));
        // A 429 carrying any other error gives null, not a terminal reason.
        assertNull(c.errorReason(429, "{\"error\":\"busy\"}"));
        // A 413 counts as oversize whatever the body. A 400 counts only when the body's error says
        // so. The suffix records the status either way.
        assertEquals("audio_too_large:http_413", c.errorReason(413, "not json"));
        assertEquals("audio_too_large:http_400", c.errorReason(400, "{\"error\":\"audio_too_large\"}"));
        assertNull(c.errorReason(400, "{\"error\":\"bad\"}"));
        assertNull(c.errorReason(500, "<html>"));
    }

    @Test
    public void normalizeKeepsOnlyQuotaAndOversizeKinds() {
        // The two terminal kinds lose their suffix; every other reason, including rate_limited,
        // becomes net_error.
        assertEquals("quota_exceeded", c.normalizeReason("quota_exceeded:60"));
        assertEquals("audio_too_large", c.normalizeReason("audio_too_large:http_413"));
        assertEquals("net_error", c.normalizeReason("batch_exhausted:http_503"));
        assertEquals("net_error", c.normalizeReason("rate_limited"));
    }
}
