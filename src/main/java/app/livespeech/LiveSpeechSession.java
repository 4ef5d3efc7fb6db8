/*
 * Drives one live speech-translation turn as a three-state machine: start moves IDLE to RECORDING,
 * stopRecording moves RECORDING to WAITING, and a final result, an error, a cancel or a no-speech
 * outcome returns to IDLE. While recording, each PCM chunk from the Recorder is appended to an
 * in-memory buffer, sent to the streaming socket and fed to the optional VAD, and the level meter
 * is updated through Ports.runOnMain. Two self-rescheduling Runnables watch for a stalled
 * microphone and for a server that never finishes. Streaming errors and timeouts fall back to a
 * one-shot batch upload of the buffered audio. Server and recorder callbacks carry the sessionId
 * captured when capture starts and are dropped once it has moved on.
 */
package app.livespeech;

import audio.RmsTracker;
import app.core.Lang;
import app.live.ApiUrls;
import app.live.ErrorClassifier;
import app.live.LiveSession;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Шууд ярианы орчуулгын сессийн төлөв: бичлэг, сокет, VAD болон batch fallback-ийг удирдана.
 *
 * `sessionId` нь эхлэх, цуцлах, reset хийх бүрд өсөх ба хуучин сессийн callback-ийг үл
 * тоомсорлоход ашиглагдана.
 */
public final class LiveSpeechSession {

  /**
   * Single holder for the static level helper; PCM chunks are measured through Companion.level.
   */
  public static final Companion Companion = new Companion();

  /**
   * Server reasons in this set end the turn at once through finishWithError, with no token refresh
   * and no batch retry.
   */
  private static final Set<String> fatalReasons =
      SetsKt.setOf(
          "quota_exceeded", "rate_limited", "too_many_sessions", "unknown_route", "unauthorized");

  private final Ports ports;
  private final Screen screen;
  private State state = State.IDLE;

  /**
   * Incremented by cancel, reset and startCapture. Callbacks compare the copy they captured
   * against it, so work from an earlier capture is ignored. It is volatile because the recorder's
   * PCM callback reads it as well as main-thread actions.
   */
  private volatile int sessionId;
  private TranslationStream socket;
  private Recorder recorder;
  /**
   * Holds every accepted PCM chunk of the current capture so fallbackToBatch can upload it. Both
   * the writes and the snapshot synchronize on this object.
   */
  private final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
  /**
   * Total bytes accepted in this capture. At 32 bytes per millisecond, dividing by 32 gives the
   * audio length in ms used by the logs, the level meter and the result.
   */
  private long pcmBytes;
  /**
   * Time of the latest stopRecording, or 0 after startCapture. onFinal reports a post-stop latency
   * of 0 while it is still 0.
   */
  private long stopAtMs;
  /**
   * Reason of a non-fatal stream error that arrived while still recording. stopRecording hands it
   * to fallbackToBatch instead of starting the timeout watcher.
   */
  private volatile String pendingError;
  /**
   * Set when a batch upload starts, so that a second trigger such as a timeout or another stream
   * error does not upload again. The final, error and reset paths clear it.
   */
  private volatile boolean batchStarted;
  private boolean firstAudioSent;
  private volatile long lastAudioMs;
  /**
   * Set when waiting begins; timeoutWatcher measures the total wait from this time.
   */
  private long waitStartMs;
  private long openedAtMs;
  /**
   * Starts from the local speed setting and is overwritten by onReady from the server's reply. It
   * gates VAD flushes and commit reuse.
   */
  private volatile boolean economyMode;
  private volatile String route;
  /**
   * Once this is true the downgrade notice is not shown again; no method here sets it back to
   * false.
   */
  private boolean downgraded;
  /**
   * This flag and lastServerEventMs are set by onWorking, and they decide which timeout rule
   * timeoutWatcher applies.
   */
  private volatile boolean working;
  private volatile long lastServerEventMs;
  private VadEngine vadEngine;
  /**
   * Replaced on each capture. Its speechMs separates an "empty" server error from a turn that
   * really contained speech.
   */
  private volatile RmsTracker speechTracker = new RmsTracker();

  public LiveSpeechSession(Ports ports, Screen screen) {
    this.ports = ports;
    this.screen = screen;
  }

  // ===== Интерфейсүүд =====

  /** Аудиог серверт дамжуулах урсгал. */
  public interface TranslationStream {
    void send(byte[] pcm);

    void flush();

    /**
     * reuse is true only when stopRecording found economy mode and a VAD that reports canReuse.
     */
    void commit(boolean reuse);

    void close();
  }

  /** Микрофоны урсгал. */
  public interface Recorder {
    boolean start();

    void stop();
  }

  /** Яриа илрүүлэгч (VAD). */
  public interface VadEngine {
    String getEngine();

    boolean canReuse();

    int getPhaseLevel();

    void feed(byte[] pcm);

    Map<String, Object> getStats();

    void stop();
  }

  /** Дэлгэцийн талын интерфейс. */
  public interface Screen {
    void setState(State next);

    void setStatus(Status status, boolean animate);

    void requestStart();

    void hideRecording();

    void showListening();

    void showLevel(float level, int phaseLevel, long audioSeconds);

    void showPartial(String original, String sourceName, List<Pair<String, String>> translations);

    boolean isSpeechVisible();

    void showNotice(Notice notice);

    void showError(String reason);

    void showFinal(TranslationResult res);

    /** Эх бичвэр хоосон, орчуулга байхгүй үед. */
    void showEmptyResult(TranslationResult res);
  }

  /** Гадаад хамаарлууд: тохиргоо, сүлжээ, таймер, лог. */
  public interface Ports {
    String getAccessToken();

    String getSpeedMode();

    Pair<Lang, Lang> getLanguages();

    TranslationStream openSocket(
        String token,
        String speed,
        Lang src,
        Lang target,
        LiveSession.Listener cb);

    Recorder createRecorder(Function1<byte[], Unit> onPcm);

    VadEngine startVad(
        Function0<Unit> onPause, Function0<Unit> onAutoStop, Function1<Boolean, Unit> onFinishing);

    void batchTranscribe(
        String token,
        String speed,
        byte[] pcm,
        Lang src,
        Lang target,
        LiveSession.Listener cb);

    boolean isAutoStopEnabled();

    boolean hasNetwork();

    boolean isSignedIn();

    void refreshToken();

    long now();

    void postDelayed(Runnable run, long ms);

    void cancelPost(Runnable run);

    void runOnMain(Function0<Unit> action);

    void logEvent(String name, Pair<?, ?>... fields);
  }

  // ===== Төлөв =====

  public State getState() {
    return state;
  }

  /**
   * Increments sessionId first, so callbacks already queued for this turn are dropped by
   * postGuarded. It then stops the timers, recorder, VAD and socket and shows the cancelled
   * notice.
   */
  public void cancel() {
    ports.logEvent("cancel_waiting");
    sessionId++;
    ports.cancelPost(timeoutWatcher);
    ports.cancelPost(stallWatcher);
    if (recorder != null) recorder.stop();
    recorder = null;
    releaseVad();
    if (socket != null) socket.close();
    socket = null;
    pendingError = null;
    batchStarted = false;
    state = State.IDLE;
    screen.setStatus(null, false);
    screen.setState(state);
    screen.hideRecording();
    screen.showNotice(Notice.CANCELLED);
  }

  /**
   * Performs the same teardown as cancel but logs nothing and leaves the screen untouched, so the
   * caller must update the view itself.
   */
  public void reset() {
    sessionId++;
    ports.cancelPost(timeoutWatcher);
    ports.cancelPost(stallWatcher);
    if (recorder != null) recorder.stop();
    recorder = null;
    releaseVad();
    if (socket != null) socket.close();
    socket = null;
    pendingError = null;
    batchStarted = false;
    state = State.IDLE;
  }

  public void onHidden() {
    // Only a live recording is stopped. Stopping moves the turn to WAITING, so a result can still
    // arrive while the view is hidden.
    if (state != State.RECORDING) return;
    ports.logEvent("hidden_stop");
    stopRecording();
  }

  /** Микрофон товч дарахад одоогийн төлвөөс хамаарч үйлдэл хийнэ. */
  public void onMicTap() {
    ports.logEvent("mic_tap", TuplesKt.to("state", state.name()));
    // A tap while WAITING cancels the turn instead of waiting for its result. IDLE only calls
    // requestStart; capture itself begins in start.
    switch (state) {
      case RECORDING:
        stopRecording();
        break;
      case WAITING:
        cancel();
        break;
      case IDLE:
      default:
        screen.requestStart();
        break;
    }
  }

  // ===== Бичлэг =====

  public void start() {
    screen.showListening();

    // The state must be RECORDING before startCapture runs, because startCapture returns at once
    // otherwise.
    state = State.RECORDING;
    screen.setStatus(ports.hasNetwork() ? Status.LISTENING : Status.NO_CONNECTION, true);
    screen.setState(state);
    ports.logEvent("record_start", TuplesKt.to("signedIn", ports.isSignedIn()));

    startCapture();
  }

  // ===== Оруулах =====

  private void startCapture() {
    // Returns if a stop or cancel landed between start and this call. Each capture then gets a new
    // sessionId and cleared counters, buffer, speech tracker and server flags.
    if (state != State.RECORDING) return;
    sessionId++;
    final int id = sessionId;
    pcmBytes = 0;
    stopAtMs = 0;
    firstAudioSent = false;
    pendingError = null;
    batchStarted = false;
    synchronized (pcmBuffer) {
      pcmBuffer.reset();
    }
    speechTracker = new RmsTracker();
    working = false;
    lastServerEventMs = 0;

    final String speed = ports.getSpeedMode();
    // Provisional economy flag taken from the local setting; onReady may overwrite it once the
    // server reports its route.
    economyMode = "econom".equals(speed);
    route = null;
    // Any VAD left from an earlier capture is stopped before a new one is created.
    releaseVad();
    // The VAD is created only while the autoStop setting is on. Without it there is no
    // auto-stop, no voice-end flush and no reuse on commit.
    vadEngine =
        ports.isAutoStopEnabled()
            ? ports.startVad(
                () -> {
                  // On a voice pause the socket is flushed only while still recording in economy
                  // mode; otherwise the pause has no effect.
                  if (state == State.RECORDING && economyMode) {
                    ports.logEvent("vad_flush");
                    if (socket != null) socket.flush();
                  }
                  return Unit.INSTANCE;
                },
                () -> {
                  // Auto-stop ends the recording the same way a mic tap does. The logged reuse
                  // value is the VAD's own flag; stopRecording additionally requires economy mode.
                  if (state == State.RECORDING) {
                    ports.logEvent(
                        "vad_autostop", TuplesKt.to("reuse", vadEngine != null && vadEngine.canReuse()));
                    stopRecording();
                  }
                  return Unit.INSTANCE;
                },
                finishing -> {
                  if (state == State.RECORDING) {
                    // Picks the status shown on screen. For example, finishing=false with network
                    // available and partial text on screen gives LISTENING_MORE, while
                    // finishing=true always gives FINISHING.
                    screen.setStatus(
                        finishing
                            ? Status.FINISHING
                            : (!ports.hasNetwork()
                                ? Status.NO_CONNECTION
                                : (screen.isSpeechVisible()
                                    ? Status.LISTENING_MORE
                                    : Status.LISTENING)),
                        true);
                  }
                  return Unit.INSTANCE;
                })
            : null;
    if (vadEngine != null) {
      ports.logEvent("vad_engine", TuplesKt.to("engine", vadEngine.getEngine()));
    }

    final String token = ports.getAccessToken();
    final Pair<Lang, Lang> langs = ports.getLanguages();
    final Lang src = langs.getFirst();
    final Lang target = langs.getSecond();
    final String liveUrl = "wss://live-gateway.example/v2/live";
    // Extracts the host for the log: substringAfter "://" drops the scheme and substringBefore "/"
    // drops the path. Each call returns its input unchanged if the delimiter is missing.
    final String afterScheme = StringsKt.substringAfter(liveUrl, "://", liveUrl);
    final String host = StringsKt.substringBefore(afterScheme, "/", afterScheme);
    openedAtMs = ports.now();
    // An empty token is logged as anonymous mode.
    ports.logEvent(
        "ws_open",
        TuplesKt.to("host", host),
        TuplesKt.to("mode", token.isEmpty() ? "anon" : "premium"),
        TuplesKt.to("pair", src.getCode() + "," + target.getCode()),
        TuplesKt.to("speed", speed));
    // The stream callbacks receive this capture's id, so their results are dropped after a cancel,
    // a reset or a new capture.
    socket = ports.openSocket(token, speed, src, target, createStreamCallbacks(speed, id));
    recorder =
        ports.createRecorder(
            pcm -> {
              // Chunks delivered by the recorder of an earlier capture are discarded.
              if (id != sessionId) return Unit.INSTANCE;
              lastAudioMs = ports.now();
              // Бичлэгийн дээд хэмжээ: 17280000 байт (32 байт = 1 мс, өөрөөр хэлбэл 540 секунд).
              if (pcmBytes >= 17280000) return Unit.INSTANCE;
              // The chunk that crosses the limit is still stored and sent, so the total can exceed
              // the limit by up to one chunk. The limit action is posted only once per capture,
              // because later chunks return early above.
              pcmBytes += pcm.length;
              if (pcmBytes >= 17280000) {
                postGuarded(
                    id,
                    () -> {
                      enforceRecordLimit();
                      return Unit.INSTANCE;
                    });
              }
              synchronized (pcmBuffer) {
                pcmBuffer.write(pcm, 0, pcm.length);
              }
              speechTracker.accumulate(pcm);
              if (socket != null) socket.send(pcm);
              if (vadEngine != null) vadEngine.feed(pcm);

              // Only the first chunk of each capture logs the latency from socket open to first
              // audio.
              if (!firstAudioSent) {
                firstAudioSent = true;
                ports.runOnMain(
                    () -> {
                      ports.logEvent(
                          "first_audio", TuplesKt.to("ms", ports.now() - openedAtMs));
                      return Unit.INSTANCE;
                    });
              }

              // The level is computed on the callback's thread, and only the float is handed to
              // the main thread.
              final float rms = Companion.level(pcm);
              ports.runOnMain(
                  () -> {
                    pushLevel(rms);
                    return Unit.INSTANCE;
                  });
              return Unit.INSTANCE;
            });

    // Starting the stall clock here means the first check, 2 s later, does not read a stale
    // lastAudioMs.
    lastAudioMs = ports.now();
    // Cancelling first leaves a single pending stall check, even if one from an earlier capture is
    // still queued.
    ports.cancelPost(stallWatcher);
    ports.postDelayed(stallWatcher, 2000);
    // If the microphone cannot start, everything opened above is torn down. The turn returns to
    // IDLE with a microphone notice instead of moving to WAITING.
    if (!recorder.start()) {
      ports.cancelPost(stallWatcher);
      ports.logEvent("recorder_failed");
      releaseVad();
      socket.close();
      socket = null;
      recorder = null;
      state = State.IDLE;
      screen.setState(state);
      screen.setStatus(null, false);
      screen.showNotice(Notice.NEED_MIC);
    }
  }

  /**
   * Polls every 2 s while recording and stops the recording once no chunk has arrived for 5 s. For
   * example, a last chunk at 10000 ms and a check at 15200 ms give 5200 ms of silence and a stop,
   * while a check at 14000 ms reposts itself.
   */
  private final Runnable stallWatcher =
      new Runnable() {
        @Override
        public void run() {
          if (state != State.RECORDING) return;
          final long silent = ports.now() - lastAudioMs;
          if (silent >= 5000) {
            ports.logEvent(
                "mic_stall",
                TuplesKt.to("silentMs", silent),
                TuplesKt.to("audioMs", pcmBytes / 32));
            stopRecording();
          } else {
            ports.postDelayed(this, 2000);
          }
        }
      };

  /** Бичлэгийн дээд хэмжээнд хүрэхэд бичлэгийг зогсооно. */
  private void enforceRecordLimit() {
    // The posted action can run after a stop has already happened, so it checks the state first.
    if (state != State.RECORDING) return;
    ports.logEvent("record_limit", TuplesKt.to("audioMs", pcmBytes / 32));
    screen.showNotice(Notice.RECORD_LIMIT);
    stopRecording();
  }

  /**
   * Shared stop path for a mic tap, VAD auto-stop, a hidden view, a microphone stall and the
   * record limit.
   */
  private void stopRecording() {
    // Сокет ч бичигч ч байхгүй бол зөвхөн төлөвийг цэвэрлэнэ.
    if (socket == null && recorder == null) {
      ports.logEvent("stop_noop");
      releaseVad();
      state = State.IDLE;
      screen.setState(state);
      screen.setStatus(null, false);
      screen.hideRecording();
      return;
    }
    // reuse must be read before releaseVad below clears vadEngine. It is true only in economy mode
    // while the VAD allows reuse: it flushed and little speech followed.
    boolean reuse = economyMode && vadEngine != null && vadEngine.canReuse();
    // VAD statistics are logged as key-value fields before the VAD is released.
    if (vadEngine != null) {
      final Map<String, Object> stats = vadEngine.getStats();
      if (stats != null) {
        Pair<?, ?>[] fields = new Pair<?, ?>[stats.size()];
        int index = 0;
        for (Map.Entry<String, Object> e : stats.entrySet()) {
          fields[index++] = TuplesKt.to(e.getKey(), e.getValue());
        }
        ports.logEvent("vad_stats", fields);
      }
    }
    ports.cancelPost(stallWatcher);
    if (recorder != null) recorder.stop();
    recorder = null;
    releaseVad();
    stopAtMs = ports.now();
    ports.logEvent(
        "stop",
        TuplesKt.to("audioMs", pcmBytes / 32),
        TuplesKt.to("sentBytes", pcmBytes),
        TuplesKt.to("reuse", reuse));
    // commit asks the server to finish the turn, passing reuse as computed above.
    if (socket != null) socket.commit(reuse);

    state = State.WAITING;
    screen.setStatus(Status.TRANSLATING, true);
    screen.setState(state);
    // A stream error seen while recording is acted on now, going straight to batch rather than
    // waiting on the stream.
    if (pendingError != null) {
      fallbackToBatch(pendingError);
      return;
    }
    waitStartMs = ports.now();
    // Cancelling before posting leaves a single pending timeout check, which starts its 2 s
    // polling from this point.
    ports.cancelPost(timeoutWatcher);
    ports.postDelayed(timeoutWatcher, 2000);
  }

  private void releaseVad() {
    if (vadEngine != null) vadEngine.stop();
    vadEngine = null;
  }

  /**
   * Polls every 2 s while WAITING. If the server has reported working, it falls back only after 20
   * s without a server event while the network is up; otherwise it falls back after 30 s of
   * waiting. In both cases 150 s is a hard cap, so a working server with no network keeps
   * reposting until then.
   */
  private final Runnable timeoutWatcher =
      new Runnable() {
        @Override
        public void run() {
          if (state != State.WAITING) return;
          final long waited = ports.now() - waitStartMs;
          if (working) {
            final long silent = ports.now() - lastServerEventMs;
            if (silent >= 20000 && ports.hasNetwork()) {
              ports.logEvent("server_silent", TuplesKt.to("silentMs", silent), TuplesKt.to("waitedMs", waited));
              fallbackToBatch("server_silent");
              return;
            }
          } else if (waited >= 30000) {
            ports.logEvent("timeout", TuplesKt.to("waitedMs", waited));
            fallbackToBatch("final_timeout");
            return;
          }
          if (waited >= 150000) {
            ports.logEvent("timeout", TuplesKt.to("waitedMs", waited), TuplesKt.to("hard", Boolean.TRUE));
            fallbackToBatch("final_timeout");
            return;
          }
          ports.postDelayed(this, 2000);
        }
      };

  /**
   * Uploads the whole buffered capture in one request; it is used for timeouts and for non-fatal
   * stream errors.
   */
  private void fallbackToBatch(String why) {
    // Only one batch upload runs per turn; any later trigger returns here.
    if (batchStarted) return;
    final byte[] pcm;
    synchronized (pcmBuffer) {
      pcm = pcmBuffer.toByteArray();
    }
    final String speed = ports.getSpeedMode();
    final boolean fastAsked = "fast".equals(speed);
    ports.logEvent(
        "batch_fallback",
        TuplesKt.to("reason", why),
        TuplesKt.to("pcmBytes", pcm.length),
        TuplesKt.to("fastAsked", fastAsked));
    // Under 8000 bytes, about 250 ms at 32 bytes per ms, there is too little audio to retry, so
    // the turn ends with a network error.
    if (pcm.length < 8000) {
      finishWithError("net_error");
      return;
    }

    // The stream socket is closed and timeout polling stops; from here the batch callbacks decide
    // the outcome.
    batchStarted = true;
    pendingError = null;
    ports.cancelPost(timeoutWatcher);
    if (socket != null) socket.close();
    socket = null;

    state = State.WAITING;
    screen.setStatus(Status.TRANSLATING, false);
    screen.setState(state);

    final String token = ports.getAccessToken();
    final Pair<Lang, Lang> langs = ports.getLanguages();
    final Lang src = langs.getFirst();
    final Lang target = langs.getSecond();
    // The captured id makes the batch callbacks drop their result if the turn was cancelled or
    // restarted in the meantime.
    final int currentId = sessionId;
    ports.batchTranscribe(
        token, speed, pcm, src, target, new LiveSession.Listener() {
          @Override
          public void onFinal(
              String original,
              String sourceName,
              List translations,
              JSONObject server) {
            postGuarded(
                currentId,
                () -> {
                  String backupRoute = server.optString("route");
                  ports.logEvent(
                      "batch_final",
                      TuplesKt.to("origChars", original.length()),
                      TuplesKt.to("translations", translations.size()),
                      TuplesKt.to("route", backupRoute.isEmpty() ? "-" : backupRoute));
                  // A stream final may already have finished the turn, so only a turn still in
                  // WAITING accepts the batch result.
                  if (state != State.WAITING) return Unit.INSTANCE;
                  // resolveSpeed combines the requested speed with the server's route. ECONOM
                  // shows the economy fallback notice, any other non-null value shows the backup
                  // notice, and null shows no notice.
                  ApiUrls.Speed actual =
                      ApiUrls.INSTANCE.resolveSpeed(fastAsked, backupRoute.isEmpty() ? null : backupRoute);
                  if (actual != null) {
                    if (actual == ApiUrls.Speed.ECONOM) {
                      screen.showNotice(Notice.FALLBACK_ECONOM);
                    } else {
                      screen.showNotice(Notice.FALLBACK_BACKUP);
                    }
                  }
                  LiveSpeechSession.this.onFinal(original, sourceName, translations, server);
                  return Unit.INSTANCE;
                });
          }

          @Override
          public void onError(String reason) {
            postGuarded(
                currentId,
                () -> {
                  ports.logEvent("batch_error", TuplesKt.to("reason", reason));
                  if (state != State.WAITING) return Unit.INSTANCE;
                  finishWithError(ErrorClassifier.INSTANCE.normalizeReason(reason));
                  return Unit.INSTANCE;
                });
          }

          @Override
          public void onReady(boolean fast, String routeName) {}
        });
  }

  // ===== Серверийн үйл явдал =====

  private LiveSession.Listener createStreamCallbacks(String speed, int id) {
    return new LiveSession.Listener() {
      @Override
      public void onOpen() {
        ports.runOnMain(
            () -> {
              ports.logEvent("ws_opened", TuplesKt.to("ms", ports.now() - openedAtMs));
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onReady(boolean fast, String routeName) {
        postGuarded(
            id,
            () -> {
              // When the server names a route, economy equals fast alone; with no route it also
              // needs the local econom setting. For example, fast=true with an empty route and
              // speed "fast" gives false.
              boolean economy =
                  (routeName == null || routeName.isEmpty())
                      ? fast && "econom".equals(speed)
                      : fast;
              economyMode = economy;
              route = routeName;
              ports.logEvent(
                  "ws_ready",
                  TuplesKt.to("ms", ports.now() - openedAtMs),
                  TuplesKt.to("partials", economyMode),
                  TuplesKt.to("route", routeName == null ? "-" : routeName));

              // When fast was requested but the server routed the turn to economy, the downgrade
              // notice is shown once.
              if ("fast".equals(speed)
                  && ApiUrls.INSTANCE.parseSpeed(routeName) == ApiUrls.Speed.ECONOM
                  && !downgraded) {
                downgraded = true;
                screen.showNotice(Notice.MODE_DOWNGRADED);
              }
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onPartial(
          String original, String sourceName, List translations, JSONObject server) {
        // seq is used only for logging. Partials go through runOnMain rather than postGuarded, and
        // onPartial checks the id itself after logging, so stale partials are still logged.
        int seq = server.optInt("seq");
        ports.runOnMain(
            () -> {
              LiveSpeechSession.this.onPartial(original, sourceName, translations, seq, id);
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onFinal(
          String original, String sourceName, List translations, JSONObject server) {
        postGuarded(
            id,
            () -> {
              LiveSpeechSession.this.onFinal(original, sourceName, translations, server);
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onError(String reason) {
        postGuarded(
            id,
            () -> {
              onSessionError(reason);
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onClosing(int code, String reason) {
        ports.runOnMain(
            () -> {
              ports.logEvent("ws_close", TuplesKt.to("code", code), TuplesKt.to("reason", reason));
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onWorking(long elapsedMs) {
        postGuarded(
            id,
            () -> {
              if (!working) {
                ports.logEvent("working", TuplesKt.to("elapsedMs", elapsedMs));
              }
              // Any working event marks the server as busy, which switches timeoutWatcher to the
              // server-silence rule, and it refreshes the time of the last server event.
              working = true;
              lastServerEventMs = ports.now();
              if (state == State.WAITING) {
                screen.setStatus(Status.TRANSLATING, true);
              }
              return Unit.INSTANCE;
            });
      }

      @Override
      public void onRetry(int attempt, String reason) {
        ports.runOnMain(
            () -> {
              ports.logEvent(
                  "ws_reconnect", TuplesKt.to("attempt", attempt), TuplesKt.to("why", reason));
              return Unit.INSTANCE;
            });
      }
    };
  }

  private void onPartial(
      String original,
      String sourceName,
      List translations,
      int seq,
      int currentId) {
    ports.logEvent(
        "partial",
        TuplesKt.to("seq", seq),
        TuplesKt.to("origChars", original.length()),
        TuplesKt.to("state", state.name()));
    // Хуучин сессийн partial-ыг үл тоомсорлоно.
    if (currentId != sessionId) return;
    // Partials may also arrive during WAITING and still update the text, but the status changes
    // only while recording.
    if (state != State.RECORDING && state != State.WAITING) return;
    if (StringsKt.isBlank(original)) return;
    screen.showPartial(original, sourceName, translations);
    if (state == State.RECORDING) {
      screen.setStatus(Status.LISTENING_MORE, true);
    }
  }

  private void onFinal(
      String original,
      String sourceName,
      List translations,
      JSONObject server) {
    // Only the first final of a WAITING turn is used; a duplicate final, or a final after a
    // cancel, finds IDLE and returns.
    if (state != State.WAITING) return;
    ports.cancelPost(timeoutWatcher);
    if (socket != null) socket.close();
    socket = null;
    pendingError = null;
    batchStarted = false;
    state = State.IDLE;
    screen.setStatus(null, false);
    screen.setState(state);
    // Post-stop latency example: a stop at 12000 ms and a final at 13500 ms give 1500 ms.
    final long postStopMs = stopAtMs > 0 ? ports.now() - stopAtMs : 0;
    ports.logEvent(
        "final",
        TuplesKt.to("postStopMs", postStopMs),
        TuplesKt.to("origChars", original.length()),
        TuplesKt.to("translations", translations.size()));

    final TranslationResult res =
        new TranslationResult(
            original, sourceName, translations, server, postStopMs,
            pcmBytes / 32);
    // The empty-result view is shown only when both the original text is blank and there are no
    // translations.
    if (StringsKt.isBlank(original) && translations.isEmpty()) {
      screen.showEmptyResult(res);
    } else {
      screen.showFinal(res);
    }
  }

  // ===== Алдаа =====

  private void onSessionError(String reason) {
    ports.logEvent(
        "session_error",
        TuplesKt.to("reason", reason),
        TuplesKt.to("msSinceOpen", ports.now() - openedAtMs));
    // The checks run in order. A fatal reason ends the turn; an "empty" reason with under 300 ms
    // of tracked speech ends it as no speech. Everything else falls through to the token refresh
    // and the retry handling below.
    if (fatalReasons.contains(reason)) {
      finishWithError(reason);
      return;
    }
    if (reason.contains("empty")) {
      final int speech = speechTracker.speechMs();
      if (speech < 300) {
        reportNoSpeech(reason);
        return;
      }
      ports.logEvent(
          "empty_but_speech",
          TuplesKt.to("reason", reason),
          TuplesKt.to("voicedMs", speech));
    }
    // Token errors trigger a refresh but then continue like any other non-fatal error;
    // fallbackToBatch reads the token from ports again.
    if ("token_expired".equals(reason) || "token_invalid".equals(reason)) {
      ports.refreshToken();
    }
    // While recording, the error is parked for stopRecording; while waiting, the batch starts now;
    // in IDLE it is dropped.
    switch (state) {
      case RECORDING:
        pendingError = reason;
        break;
      case WAITING:
        fallbackToBatch(reason);
        break;
      case IDLE:
      default:
        break;
    }
  }

  /**
   * Performs the same full teardown as cancel but ends with an error message instead of a notice.
   */
  private void finishWithError(String reason) {
    ports.cancelPost(timeoutWatcher);
    ports.cancelPost(stallWatcher);
    if (recorder != null) recorder.stop();
    recorder = null;
    releaseVad();
    if (socket != null) socket.close();
    socket = null;
    pendingError = null;
    batchStarted = false;
    state = State.IDLE;
    screen.setStatus(null, false);
    screen.setState(state);
    screen.hideRecording();
    screen.showError(reason);
  }

  private void reportNoSpeech(String why) {
    // A turn already in IDLE has been finished, so a late no-speech report is ignored.
    if (state == State.IDLE) return;
    ports.logEvent("no_speech", TuplesKt.to("reason", why));
    ports.cancelPost(timeoutWatcher);
    ports.cancelPost(stallWatcher);
    if (recorder != null) recorder.stop();
    recorder = null;
    releaseVad();
    if (socket != null) socket.close();
    socket = null;
    pendingError = null;
    batchStarted = false;
    state = State.IDLE;
    screen.setStatus(null, false);
    screen.setState(state);
    screen.hideRecording();
    screen.showNotice(Notice.NOTHING_RECOGNIZED);
  }

  // ===== Туслах =====

  /** Үйлдлийг main thread дээр, сессийн дугаар өөрчлөгдөөгүй бол л ажиллуулна. */
  private void postGuarded(int id, Function0<Unit> action) {
    // The id is compared when the action runs on the main thread, not when it is posted, so
    // actions queued before a cancel are skipped.
    ports.runOnMain(() -> {
      if (id == sessionId) action.invoke();
      return Unit.INSTANCE;
    });
  }

  private void pushLevel(float rms) {
    if (state != State.RECORDING) return;
    // The seconds value is truncated; for example, 100000 bytes is 3125 ms and is shown as 3.
    screen.showLevel(rms, vadEngine != null ? vadEngine.getPhaseLevel() : 0, pcmBytes / 32 / 1000);
  }

  public enum State {
    IDLE,
    RECORDING,
    WAITING,
  }

  public enum Status {
    LISTENING,
    LISTENING_MORE,
    FINISHING,
    TRANSLATING,
    NO_CONNECTION,
  }

  /** Хэрэглэгчид харуулах мэдэгдлүүд. */
  public enum Notice {
    NEED_MIC,
    NOTHING_RECOGNIZED,
    CANCELLED,
    MODE_DOWNGRADED,
    FALLBACK_ECONOM,
    FALLBACK_BACKUP,
    RECORD_LIMIT,
  }

  /** Эцсийн орчуулгын үр дүн. */
  public static final class TranslationResult {
    private final String original;
    private final String sourceName;
    private final List translations;
    private final JSONObject server;
    private final long postStopMs;
    /**
     * Derived from the captured byte count at 32 bytes per ms, not from any server timing.
     */
    private final long audioMs;

    public TranslationResult(
        String original,
        String sourceName,
        List translations,
        JSONObject server,
        long postStopMs,
        long audioMs) {
      this.original = original;
      this.sourceName = sourceName;
      this.translations = translations;
      this.server = server;
      this.postStopMs = postStopMs;
      this.audioMs = audioMs;
    }

    public long getAudioMs() {
      return audioMs;
    }

    public String getOriginal() {
      return original;
    }

    public long getPostStopMs() {
      return postStopMs;
    }

    public JSONObject getServer() {
      return server;
    }

    public String getSourceName() {
      return sourceName;
    }

    public List<Pair<String, String>> getTranslations() {
      return translations;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof TranslationResult)) return false;
      TranslationResult that = (TranslationResult) other;
      if (!Objects.equals(original, that.original)) return false;
      if (!Objects.equals(sourceName, that.sourceName)) return false;
      if (!Objects.equals(translations, that.translations)) return false;
      if (!Objects.equals(server, that.server)) return false;
      if (postStopMs != that.postStopMs) return false;
      return audioMs == that.audioMs;
    }

    @Override
    public int hashCode() {
      // Combines the six fields with the usual multiply-by-31 chain, in the same order that equals
      // compares them.
      return ((((original.hashCode() * 31 + sourceName.hashCode()) * 31 + translations.hashCode()) * 31
              + server.hashCode()) * 31
              + Long.hashCode(postStopMs)) * 31
          + Long.hashCode(audioMs);
    }

    @Override
    public String toString() {
      return "Result(original=" + original + ", sourceName=" + sourceName + ", translations=" + translations
          + ", server=" + server + ", postStopMs=" + postStopMs + ", audioMs=" + audioMs + ")";
    }
  }

  /** PCM-ийн RMS-ээр тооцсон дууны түвшин (0..1). */
  public static final class Companion {
    private Companion() {}

    public float level(byte[] pcm) {
      double sumSq = 0.0;
      int off = 0;
      int count = 0;
      // 16 битийн little-endian дээжүүдийн 4 тутмаас нэгийг уншина.
      while (off + 1 < pcm.length) {
        int lo = pcm[off] & 0xff;
        // The shift sign-extends the high byte, so the sample is read as signed. For example, the
        // bytes 0x70 then 0x17 give 6000, which maps to level 1.0.
        double s = pcm[off + 1] << 8 | lo;
        sumSq += s * s;
        count++;
        off += 8;
      }
      // A buffer shorter than two bytes yields no sample, so the level is 0.
      if (count == 0) return 0.0f;
      // The RMS is divided by 6000 and clamped to 0..1, so any louder input saturates at 1.
      return (float) RangesKt.coerceIn(Math.sqrt(sumSq / count) / 6000.0, 0.0, 1.0);
    }
  }
}
