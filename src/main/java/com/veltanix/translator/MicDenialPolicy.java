package com.veltanix.translator;

public final class MicDenialPolicy {
    public static final MicDenialPolicy shared = new MicDenialPolicy();

    public enum Action {
        EXPLAIN,
        SETTINGS
    }

    private MicDenialPolicy() {
    }

    /**
     * Settings is chosen only when the system shows no rationale and the permission was denied before.
     */
    public final Action decide(boolean rationale, boolean deniedBefore) {
        if (rationale || !deniedBefore) {
            return Action.EXPLAIN;
        }
        return Action.SETTINGS;
    }
}
