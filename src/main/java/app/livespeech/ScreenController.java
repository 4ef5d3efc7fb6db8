/*
 * Puts a buffering gate between the speech machine and the UI: the machine reports to the gate,
 * which forwards each report to the attached screen or keeps it while none is attached. Queued
 * one-off reports, the latest partial translation, the latest status and a state-changed flag are
 * held until attach. On attach, the gate replays the held state first and then the queued calls in
 * their original order. Detaching the attached screen without resume resets both the machine and
 * the gate.
 */
package app.livespeech;

import kotlin.Triple;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Owns the speech machine and mirrors it onto whichever screen is attached, buffering what it
 * reports while no screen is attached.
 */
public final class ScreenController {

    /**
     * Built with gate as its screen, so every report from the machine passes through the buffering
     * below.
     */
    private final LiveSpeechSession machine;
    private final BufferedScreen gate;

    public ScreenController(LiveSpeechSession.Ports ports) {
        Intrinsics.checkNotNullParameter(ports, "ports");
        this.gate = new BufferedScreen();
        // The gate is created first because the machine's constructor takes it.
        this.machine = new LiveSpeechSession(ports, gate);
    }

    /** Attaches the screen the machine is mirrored onto. */
    public final void attach(LiveSpeechSession.Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "screen");
        // Brings the screen into sync with the current session state.
        gate.attach(screen, machine.getState());
    }

    /** Detaches a [screen], ending the session unless [resume] says one is coming back. */
    public final void detach(LiveSpeechSession.Screen screen, boolean resume) {
        Intrinsics.checkNotNullParameter(screen, "screen");
        // False when a different screen or no screen is attached, so a stale screen detaching late
        // cannot end the session of a newer one.
        if (!gate.detach(screen)) {
            return;
        }
        if (!resume) {
            reset();
        }
    }

    /** The session machine mirrored onto the attached screen. */
    public final LiveSpeechSession getMachine() {
        return machine;
    }

    /** Resets the machine and drops the attached screen and everything buffered for it. */
    public final void reset() {
        machine.reset();
        // Runs after machine.reset(), so anything the gate recorded or queued during that reset is
        // also dropped, and any attached screen is let go.
        gate.clearAll();
    }

    private static final class BufferedScreen implements LiveSpeechSession.Screen {
        private LiveSpeechSession.Screen target;
        /**
         * Holds only calls that must not be lost: requestStart, showFinal, showNotice, showError
         * and showEmptyResult. Level and listening updates are dropped while detached, and state,
         * status and partials are kept as latest values instead.
         */
        private final ArrayList<Function1<LiveSpeechSession.Screen, Unit>> queue = new ArrayList();
        /**
         * Set by setState while detached and cleared on attach or clearAll, so an IDLE machine
         * still gets its state reported once after a change.
         */
        private boolean stateChanged;
        private LiveSpeechSession.Status status;
        private boolean animated;
        /**
         * The last partial as original, source name and translations; showFinal, showEmptyResult,
         * hideRecording and clearAll clear it.
         */
        private Triple translation;

        // Runs call on the attached screen, or queues it until a screen is attached.
        private void dispatch(Function1<LiveSpeechSession.Screen, Unit> call) {
            var screen = target;
            if (screen != null) {
                call.invoke(screen);
                return;
            }
            queue.add(call);
        }

        public final void attach(LiveSpeechSession.Screen screen, LiveSpeechSession.State state) {
            Intrinsics.checkNotNullParameter(screen, "screen");
            Intrinsics.checkNotNullParameter(state, "state");
            target = screen;
            var idle = LiveSpeechSession.State.IDLE;
            // Shows the pending translation again before any queued call is replayed.
            if (state != idle) {
                screen.hideRecording();
                var captured = translation;
                if (captured != null) {
                    screen.showPartial((String) captured.getFirst(), (String) captured.getSecond(), (List) captured.getThird());
                }
            }
            // Reports the state when past IDLE or when a change was reported while detached.
            if (state != idle || stateChanged) {
                screen.setState(state);
                screen.setStatus(state == idle ? null : status, animated);
            }
            stateChanged = false;
            // The queue is copied and cleared before replay, so a replayed call that leads to new
            // queued calls adds them to the emptied queue rather than to the list being iterated.
            // Example: showNotice then showError while detached are replayed as notice, then
            // error.
            Iterable pending = CollectionsKt.toList(queue);
            queue.clear();
            for (Function1 element : (Iterable<Function1>) pending) {
                element.invoke(screen);
            }
        }

        public final boolean detach(LiveSpeechSession.Screen screen) {
            Intrinsics.checkNotNullParameter(screen, "screen");
            // Compared by identity, so only the very screen that was attached can detach.
            if (target != screen) {
                return false;
            }
            target = null;
            return true;
        }

        public final void clearAll() {
            target = null;
            queue.clear();
            translation = null;
            stateChanged = false;
            status = null;
            animated = false;
        }

        @Override
        public void hideRecording() {
            // The pending partial is dropped even while detached, so the next attach will not show
            // it, but the hide itself is not queued.
            translation = null;
            var screen = target;
            if (screen != null) {
                screen.hideRecording();
            }
        }

        @Override
        public void requestStart() {
            dispatch(it -> {
                Intrinsics.checkNotNullParameter(it, "it");
                it.requestStart();
                return Unit.INSTANCE;
            });
        }

        @Override
        public void showFinal(LiveSpeechSession.TranslationResult result) {
            Intrinsics.checkNotNullParameter(result, "r");
            translation = null;
            dispatch(it -> {
                Intrinsics.checkNotNullParameter(it, "it");
                it.showFinal(result);
                return Unit.INSTANCE;
            });
        }

        @Override
        public boolean isSpeechVisible() {
            // While detached, speech counts as visible exactly when a partial is pending.
            return target != null ? target.isSpeechVisible() : translation != null;
        }

        @Override
        public void showNotice(LiveSpeechSession.Notice notice) {
            Intrinsics.checkNotNullParameter(notice, "n");
            dispatch(it -> {
                Intrinsics.checkNotNullParameter(it, "it");
                it.showNotice(notice);
                return Unit.INSTANCE;
            });
        }

        @Override
        public void showError(String reason) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            dispatch(it -> {
                Intrinsics.checkNotNullParameter(it, "it");
                it.showError(reason);
                return Unit.INSTANCE;
            });
        }

        @Override
        public void showListening() {
            var screen = target;
            if (screen != null) {
                screen.showListening();
            }
        }

        @Override
        public void setState(LiveSpeechSession.State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            var screen = target;
            if (screen != null) {
                screen.setState(state);
                return;
            } else {
                // Only a flag is kept; attach takes the actual state from the machine.
                stateChanged = true;
            }
        }

        @Override
        public void showLevel(float rms, int phaseLevel, long audioSeconds) {
            var screen = target;
            if (screen != null) {
                screen.showLevel(rms, phaseLevel, audioSeconds);
            }
        }

        @Override
        public void showPartial(String original, String sourceName, List translations) {
            Intrinsics.checkNotNullParameter(original, "original");
            Intrinsics.checkNotNullParameter(sourceName, "sourceName");
            Intrinsics.checkNotNullParameter(translations, "translations");
            // Recorded even while a screen is attached, so a later screen can be shown the same
            // partial.
            translation = new Triple(original, sourceName, translations);
            var screen = target;
            if (screen != null) {
                screen.showPartial(original, sourceName, translations);
            }
        }

        @Override
        public void showEmptyResult(LiveSpeechSession.TranslationResult result) {
            Intrinsics.checkNotNullParameter(result, "r");
            // Same as showFinal: the update replaces the pending text.
            translation = null;
            dispatch(it -> {
                Intrinsics.checkNotNullParameter(it, "it");
                it.showEmptyResult(result);
                return Unit.INSTANCE;
            });
        }

        @Override
        public void setStatus(LiveSpeechSession.Status status, boolean animated) {
            // Kept for the next attached screen, which only uses it once the machine is past IDLE.
            this.status = status;
            this.animated = animated;
            var screen = target;
            if (screen != null) {
                screen.setStatus(status, animated);
            }
        }
    }
}
