package com.veltanix.translator;

public final class ModeChooser {
    public static final ModeChooser shared = new ModeChooser();

    public enum ScreenMode {
        EXPLAIN,
        SETTINGS
    }

    private ModeChooser() {
    }

    /**
     * Settings is chosen only when explain is not ready and settings are needed.
     */
    public final ScreenMode choose(boolean explainReady, boolean settingsNeeded) {
        if (explainReady || !settingsNeeded) {
            return ScreenMode.EXPLAIN;
        }
        return ScreenMode.SETTINGS;
    }
}
