/*
 * Keeps the latest update download state and a single listener in static volatile fields shared by
 * the whole process. publish stores a state and passes it to the current listener on the caller's
 * thread. setListener replays the stored state at once, so a late subscriber still sees an earlier
 * Done or Failed. UpdateState has four nested kinds: Idle, Downloading with a percent, Done with a
 * version code, and Failed with a message. Each kind except Idle compares by its field.
 */
package com.veltanix.translator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateStateHolder {

    /**
     * Only one listener is held. Setting a new one replaces the old, and null detaches.
     */
    private static volatile Function1 listener = null;

    /**
     * Starts as Idle and is never reset after delivery, so a Done keeps being replayed to each new
     * listener until another publish.
     */
    private static volatile UpdateState state = UpdateState.Idle.INSTANCE;

    public static final UpdateStateHolder INSTANCE = new UpdateStateHolder();

    private UpdateStateHolder() { }

    public final void setListener(Function1<? super UpdateState, kotlin.Unit> value) {
        // The listener is stored before the replay, so a publish during the replay also reaches
        // it.
        listener = value;
        if (value != null) {
            value.invoke(state);
        }
    }

    public final void publish(UpdateState s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // The state is stored before notifying. The listener is read once into f, so a concurrent
        // setListener(null) cannot empty it between the check and the call.
        state = s;
        Function1 f = listener;
        if (f != null) {
            f.invoke(s);
        }
    }

    public static abstract class UpdateState {
        /**
         * The marker is not read; this constructor only delegates to the private one.
         */
        public UpdateState(DefaultConstructorMarker marker) { this(); }

        private UpdateState() { }

        public static final class Idle extends UpdateState {
            /**
             * Idle has one shared instance and no equals override, so it compares by identity.
             */
            public static final Idle INSTANCE = new Idle();
            private Idle() { super(null); }
        }

        public static final class Downloading extends UpdateState {
            private final int percent;
            /**
             * The percent is stored as given, with no range check.
             */
            public Downloading(int percent) { super(null); this.percent = percent; }
            public int getPercent() { return percent; }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Downloading)) return false;
                Downloading o = (Downloading) other;
                return this.percent == o.percent;
            }
            @Override
            public int hashCode() {
                return Integer.hashCode(percent);
            }
            @Override
            public String toString() {
                return "Downloading(percent=" + percent + ')';
            }
        }

        public static final class Done extends UpdateState {
            private final int versionCode;
            public Done(int versionCode) { super(null); this.versionCode = versionCode; }
            public int getVersionCode() { return versionCode; }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Done)) return false;
                Done o = (Done) other;
                return this.versionCode == o.versionCode;
            }
            @Override
            public int hashCode() {
                return Integer.hashCode(versionCode);
            }
            @Override
            public String toString() {
                return "Done(versionCode=" + versionCode + ')';
            }
        }

        public static final class Failed extends UpdateState {
            private final String message;
            /**
             * A null message fails here, so getMessage never returns null.
             */
            public Failed(String message) { super(null); Intrinsics.checkNotNullParameter(message, "message"); this.message = message; }
            public String getMessage() { return message; }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Failed)) return false;
                Failed o = (Failed) other;
                if (!Intrinsics.areEqual(this.message, o.message)) return false;
                return true;
            }
            @Override
            public int hashCode() {
                return message.hashCode();
            }
            @Override
            public String toString() {
                return "Failed(message=" + message + ')';
            }
        }
    }
}
