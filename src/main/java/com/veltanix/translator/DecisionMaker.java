/*
 * Turns the outcome of an exchange load, or of its failure, into an immutable Decision that the
 * caller then acts on. Both decide methods first compare the request id with the current id, so a
 * reply to an older request yields STALE with every flag off. After that, decideLoaded picks EMPTY
 * or SHOW and decideFailure picks FAILED. For EMPTY and FAILED, the toast and apply flags copy
 * hadOld, so they are set only when earlier content existed.
 */
package com.veltanix.translator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Слой решения о реакции на результат загрузки обменов. Порядок проверок
 * (СТРОГО): (1) ответ протух по поколению запроса — STALE;
 * (2) пусто — EMPTY с тостом/скрытием старого/кнопкой применения; (3) обычно — SHOW.
 * Все побочные эффекты исполняет вызывающий.
 */
public final class DecisionMaker {

    private DecisionMaker() { }

    /**
     * The class holds no state, so this one shared instance serves every caller.
     */
    public static final DecisionMaker INSTANCE = new DecisionMaker();

    /**
     * STALE comes from both decide methods, EMPTY and SHOW only from decideLoaded, and FAILED only
     * from decideFailure.
     */
    public enum Kind { STALE, EMPTY, SHOW, FAILED }

    /**
     * Callers compare decisions by content: equals and hashCode cover all four fields.
     */
    public static final class Decision {

        private final Kind kind;
        private final boolean toast;
        private final boolean hideOld;
        private final boolean showApply;

        public Decision(Kind kind, boolean toast, boolean hideOld, boolean showApply) {
            this.kind = kind;
            this.toast = toast;
            this.hideOld = hideOld;
            this.showApply = showApply;
        }

        public Kind getKind() { return kind; }

        public boolean getToast() { return toast; }

        public boolean getHideOld() { return hideOld; }

        public boolean getShowApply() { return showApply; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Decision)) return false;
            Decision other = (Decision) o;
            if (kind != other.kind) return false;
            if (toast != other.toast) return false;
            if (hideOld != other.hideOld) return false;
            return showApply == other.showApply;
        }

        @Override
        public int hashCode() {
            // Folds the fields with multiplier 31 in the order kind, toast, hideOld, showApply, so
            // equal decisions hash alike.
            return ((kind.hashCode() * 31 + Boolean.hashCode(toast)) * 31 + Boolean.hashCode(hideOld)) * 31
                + Boolean.hashCode(showApply);
        }

        @Override
        public String toString() {
            return "Decision(kind=" + kind + ", toast=" + toast + ", hideOld=" + hideOld + ", showApply=" + showApply + ")";
        }

        /**
         * Mask bit 2 forces toast to false, bit 4 forces hideOld to false and bit 8 forces
         * showApply to false, whatever was passed; other bits and the marker are not read. For
         * example, mask 14 (2+4+8) gives all three flags false, while mask 4 keeps toast and
         * showApply as passed.
         */
        public Decision(Kind kind,
                        boolean toast,
                        boolean hideOld,
                        boolean showApply,
                        int mask,
                        DefaultConstructorMarker marker) {
            this(kind,
                (mask & 2) != 0 ? false : toast,
                (mask & 4) != 0 ? false : hideOld,
                (mask & 8) != 0 ? false : showApply);
        }
    }

    public Decision decideFailure(int requestId, int currentId, boolean hadOld) {
        // A reply to an older request must not touch the current screen.
        if (requestId != currentId) {
            return new Decision(Kind.STALE, false, false, false, 14, null);
        }
        // Bit 4 only clears hideOld, which is false here anyway. With hadOld true the result is
        // (FAILED, true, false, true); with hadOld false it is (FAILED, false, false, false).
        return new Decision(Kind.FAILED, hadOld, false, hadOld, 4, null);
    }

    public Decision decideLoaded(int requestId,
                                 int currentId,
                                 Exchange e,
                                 boolean hadOld) {
        // A null exchange fails here, before the stale check runs.
        Intrinsics.checkNotNullParameter(e, "e");
        if (requestId != currentId) {
            return new Decision(Kind.STALE, false, false, false, 14, null);
        }
        // hideOld is always true for an empty result. With hadOld false the result is (EMPTY,
        // false, true, false).
        if (e.getTranslations().isEmpty()) {
            return new Decision(Kind.EMPTY, hadOld, true, hadOld);
        }
        // Mask 14 clears every flag, so SHOW carries only its kind.
        return new Decision(Kind.SHOW, false, false, false, 14, null);
    }
}
