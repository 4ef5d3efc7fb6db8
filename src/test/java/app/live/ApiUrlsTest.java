/*
 * Checks the pure helpers on the ApiUrls singleton against fixed expected values. The helpers
 * cover four areas: parsing a translation JSON into a triple of text, source language and a list
 * of language/text pairs; mapping socket close codes to reason strings; building the live, batch
 * and health URLs with encoded query strings; and reading speed codes. Each test calls the shared
 * INSTANCE directly with literal inputs, so any change to query order, defaults or reason strings
 * fails here.
 */
package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import kotlin.Pair;
import kotlin.Triple;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {
    private final ApiUrls urls = ApiUrls.INSTANCE;

    @Test
    public void parseTranslationPrefersArrayDropsEmptyAndFallsBackToSingleField() throws Exception {
        // The object has both a translations array and a single translation field. The expected
        // triple shows the array wins and "x" is ignored. The French entry with empty text is also
        // dropped, leaving one pair.
        Triple t = urls.parseTranslation(new JSONObject("{\"text\":\"hallo\",\"sourceLang\":\"German\",\"translation\":\"x\","
                + "\"translations\":[{\"lang\":\"English\",\"text\":\"hello\"},{\"lang\":\"French\",\"text\":\"\"}]}"));
        assertEquals(new Triple("hallo", "German", Arrays.asList(new Pair("English", "hello"))), t);
        // With no array, the single translation field is used and paired with targetLang, giving
        // one Spanish/hola pair.
        assertEquals(Collections.singletonList(new Pair("Spanish", "hola")),
                urls.parseTranslation(new JSONObject("{\"translation\":\"hola\",\"targetLang\":\"Spanish\"}")).getThird());
        // An empty array with no other fields yields empty strings for text and source and an
        // empty list, not nulls.
        assertEquals(new Triple("", "", Collections.emptyList()), urls.parseTranslation(new JSONObject("{\"translations\":[]}")));
    }

    @Test(expected = JSONException.class)
    public void parseTranslationRejectsNonObjectEntry() throws Exception {
        // A plain string inside the array is not skipped: parsing throws JSONException.
        urls.parseTranslation(new JSONObject("{\"translations\":[\"hello\"]}"));
    }

    @Test
    public void closeCodesMapToServerReasonOrDefault() {
        // With a blank server reason, each of these codes maps to its own fixed reason.
        assertEquals("unauthorized", urls.errorReasonForCode(4401, ""));
        assertEquals("token_invalid", urls.errorReasonForCode(4402, ""));
        assertEquals("quota_exceeded", urls.errorReasonForCode(4403, ""));
        assertEquals("unknown_route", urls.errorReasonForCode(4404, ""));
        assertEquals("rate_limited", urls.errorReasonForCode(4429, ""));
        // A non-blank server reason replaces the code's default reason.
        assertEquals("token_expired", urls.errorReasonForCode(4402, "token_expired"));
        // A standard close code such as 1011 gives null even when a reason is supplied.
        assertNull(urls.errorReasonForCode(1011, "boom"));
    }

    @Test
    public void urlsCarryEncodedQueryAndDefaults() {
        // Query order is token, rate, codec, pair, speed, anon, client, ver. The space in the
        // token becomes "+" and the comma joining en,de becomes %2C. The rate and client values
        // are not arguments, so liveUrl supplies them itself.
        assertEquals("wss://stream-relay.example/v2/live?token=a+b&rate=16000&codec=pcm&pair=en%2Cde&speed=econom&anon=id&client=sample-app&ver=1.68",
                urls.liveUrl("a b", "pcm", "en", "de", "econom", "id", "1.68"));
        // Text mode puts text=1 where rate and codec were and sends no speed.
        assertEquals("wss://stream-relay.example/v2/live?token=t&text=1&pair=en%2Cde&anon=id&client=sample-app&ver=1.68",
                urls.liveUrlWithText("t", "en", "de", "id", "1.68"));
        // Given a translate target, the batch URL carries translate=fr instead of pair and speed,
        // so "fast" does not appear.
        assertEquals("https://speech-upload.example/v2/transcribe?token=t&translate=fr&anon=id&client=sample-app&ver=1",
                urls.buildBatchUrl("t", "en", "de", "fr", "fast", "id", "1"));
        // With a null translate target, pair and speed are sent instead.
        assertEquals("https://speech-upload.example/v2/transcribe?token=t&pair=en%2Cde&speed=econom&anon=id&client=sample-app&ver=1",
                urls.buildBatchUrl("t", "en", "de", null, "econom", "id", "1"));
        assertEquals("https://stream-relay.example/health", urls.healthUrl());
    }

    @Test
    public void speedCodesAndBlankValues() {
        assertEquals(ApiUrls.Speed.PREMIUM, urls.parseSpeed("fast"));
        assertEquals(ApiUrls.Speed.ECONOM, urls.parseSpeed("econom"));
        assertEquals(ApiUrls.Speed.FALLBACK, urls.parseSpeed("fallback"));
        assertEquals(ApiUrls.Speed.UNKNOWN, urls.parseSpeed(null));
        // resolveSpeed gives null when its flag is false, and also for "fast" when the flag is
        // true. Only a null code with the flag true gives UNKNOWN.
        assertNull(urls.resolveSpeed(false, "econom"));
        assertNull(urls.resolveSpeed(true, "fast"));
        assertEquals(ApiUrls.Speed.UNKNOWN, urls.resolveSpeed(true, null));
        // A whitespace-only value counts as blank, so the supplier's value is returned; a
        // non-blank value is returned as is.
        assertEquals("fresh", urls.valueOrFresh("  ", () -> "fresh"));
        assertEquals("kept", urls.valueOrFresh("kept", () -> "fresh"));
        // normalizeSpeed keeps "fast" and turns null into "econom".
        assertEquals("fast", LiveSession.Companion.normalizeSpeed("fast"));
        assertEquals("econom", LiveSession.Companion.normalizeSpeed(null));
    }
}
