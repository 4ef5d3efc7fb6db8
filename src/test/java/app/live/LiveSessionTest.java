/*
 * Tests LiveSession's text mode in two ways. The first test uses the app's default construction
 * against ReplacementServer, checking a real round trip and server-side failures. The other tests
 * inject a socket factory and scheduler. Every socket the session opens is recorded with its
 * request, listener and sent messages. Every scheduled task is recorded in timers, so a test can
 * fire timeouts by hand and call listener callbacks directly. Listener events go into a queue and
 * are read in order.
 */
package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.ReplacementServer;

/** Text mode of the /v2/live socket: against the replacement server, then its retry and close rules on recorded sockets. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final LiveSession.Listener listener = new LiveSession.Listener() {
        @Override
        public void onReady(boolean partials, String route) {
        }

        @Override
        public void onFinal(String original, String sourceName, List<Pair<String, String>> translations, JSONObject server) {
            events.add("final " + original + " " + sourceName + " " + translations);
        }

        @Override
        public void onError(String reason) {
            events.add("error " + reason);
        }

        @Override
        public void onFailure(String reason, String detail) {
            events.add("failure " + reason + " " + detail);
        }

        @Override
        public void onRetry(int attempt, String reason) {
            events.add("retry " + attempt + " " + reason);
        }
    };

    /**
     * Returns null after 15 seconds with no event, which fails the calling assertion.
     */
    private String next() throws InterruptedException {
        return events.poll(15, TimeUnit.SECONDS);
    }

    private LiveSession appSession() {
        // As MainActivity builds it: every default (gateway, timeouts, the shared client and timers).
        return new LiveSession("device-1", "", null, null, 0L, 0L, null, null, null, 508, null);
    }

    @Test
    public void textIsTranslatedByTheServerAndErrorsCarryTheirReason() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        LiveSession session = appSession();
        // Surrounding spaces are trimmed before sending. The expected event shows the two language
        // names resolving to en and de, and the server returning "[de] hello".
        session.sendText(" hello ", "английский", "немецкий", listener);
        assertEquals("final hello en [(de, [de] hello)]", next());
        session.close();
        // The server's request log shows the session reached /v2/live through a GET upgrade on the
        // relay host.
        assertTrue(server.requests().contains("GET relay.example /v2/live"));

        // A 5001-character text fails as text_too_large with detail "chars".
        appSession().sendText(String.join("", Collections.nCopies(5001, "a")), "английский", "немецкий", listener);
        assertEquals("failure text_too_large chars", next());

        // The server closing the next socket with 4403 is reported as a quota_exceeded failure
        // with a null detail.
        server.failNext("/v2/live", 1, 4403, "");
        appSession().sendText("hello", "английский", "немецкий", listener);
        assertEquals("failure quota_exceeded null", next());
    }

    /**
     * Each entry holds the request, its WebSocketListener and the list of texts sent on it. The
     * list index is creation order.
     */
    private final List<Object[]> sockets = new ArrayList<>();
    /**
     * Scheduled tasks in the order the session asked for them; a cancelled task is replaced in
     * place, so indexes stay stable.
     */
    private final List<Function0> timers = new ArrayList<>();

    private LiveSession recordedSession() {
        // The delay is ignored: nothing runs until a test invokes the recorded task.
        LiveSession.Scheduler scheduler = (delayMs, task) -> {
            timers.add(task);
            return () -> {
                // Cancelling replaces the task with a no-op; the session may cancel it more than once.
                if (timers.contains(task)) timers.set(timers.indexOf(task), () -> Unit.INSTANCE);
                return Unit.INSTANCE;
            };
        };
        // An explicit gateway URL is given so the first request's host can be checked. The same
        // recording scheduler is passed in both scheduler slots.
        return new LiveSession("device-1", "tok", "econom", "wss://gw.example/v2/live", 6000L, 40000L,
                (request, l) -> {
                    sockets.add(new Object[]{request, l, new ArrayList<String>()});
                    // The fake socket is bound to its entry's index, so sends land in that
                    // socket's recorded list.
                    return fakeSocket(sockets.size() - 1, (Request) request);
                }, scheduler, scheduler);
    }

    private WebSocketListener socketListener(int i) {
        return (WebSocketListener) sockets.get(i)[1];
    }

    @SuppressWarnings("unchecked")
    private WebSocket fakeSocket(int i, Request request) {
        return new WebSocket() {
            public Request request() { return request; }
            public long queueSize() { return 0; }
            // send appends to the socket's recorded list and returns true; add on an ArrayList
            // always does.
            public boolean send(String text) { return ((List<String>) sockets.get(i)[2]).add(text); }
            public boolean send(ByteString bytes) { return false; }
            public boolean close(int code, String reason) { return true; }
            public void cancel() { }
        };
    }

    /**
     * Builds a 101 Switching Protocols response on the recorded request, as onOpen receives after
     * a WebSocket upgrade.
     */
    private Response opened(int i) {
        return new Response.Builder().request((Request) sockets.get(i)[0]).protocol(Protocol.HTTP_1_1).code(101).message("").build();
    }

    @Test
    public void failuresBeforeOpenRetryTwiceThenReportOnce() throws Exception {
        LiveSession session = recordedSession();
        session.sendText("hi", "en", "de", listener);
        assertEquals("gw.example", ((Request) sockets.get(0)[0]).url().host());
        // A failure before open gives retry 1, with the exception as the reason.
        socketListener(0).onFailure(fakeSocket(0, null), new IOException("reset"), null);
        assertEquals("retry 1 fail:IOException: reset", next());
        // Firing the third recorded task is handled as a handshake timeout, giving retry 2.
        timers.get(2).invoke();
        assertEquals("retry 2 handshake_timeout", next());
        // A message on the abandoned first socket must not reach the listener; the final
        // empty-queue check proves it.
        socketListener(0).onMessage(fakeSocket(0, null), "{\"event\":\"final\",\"text\":\"stale\"}");
        // A failure on the third socket is past the retries, so it is reported once as a failure
        // with a null detail.
        socketListener(2).onFailure(fakeSocket(2, null), new IOException("reset"), null);
        assertEquals("failure IOException: reset null", next());
        // Firing an old task after the failure opens no new socket and adds no event.
        timers.get(0).invoke();
        assertEquals(3, sockets.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void afterOpenTheTextIsSentAndOnlyTheFirstEndReachesTheListener() throws Exception {
        LiveSession session = recordedSession();
        session.sendText("hi", "en", "de", listener);
        // Only after open is the text sent, as a JSON text event.
        socketListener(0).onOpen(fakeSocket(0, null), opened(0));
        assertEquals(Collections.singletonList("{\"event\":\"text\",\"text\":\"hi\"}"), sockets.get(0)[2]);
        // A server close with 1011 ends the session as closed_1011.
        socketListener(0).onClosing(fakeSocket(0, null), 1011, "");
        assertEquals("failure closed_1011 null", next());
        // A final arriving after the session ended is not delivered.
        socketListener(0).onMessage(fakeSocket(0, null), "{\"event\":\"final\",\"text\":\"late\"}");

        // A second send on the same session; firing its second-to-last recorded task ends it with
        // text_timeout.
        session.sendText("hi", "en", "de", listener);
        timers.get(timers.size() - 2).invoke();
        assertEquals("failure text_timeout null", next());
        assertTrue(events.isEmpty());
    }
}
