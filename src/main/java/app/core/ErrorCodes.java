/*
 * Maps download failure codes to string resource ids, one for the message and one for the title.
 * Any code not handled falls back to downloadFailed.
 */
package app.core;

import kotlin.collections.SetsKt;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorCodes {
    public static final ErrorCodes instance = new ErrorCodes();
    private static final Set knownCodes = SetsKt.setOf(new String[]{"no_url", "http", "network", "incomplete", "corrupt", "no_space", "failed"});
    private ErrorCodes() {
    }

    public final int errorMessageRes(String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        switch (code) {
            // "http" and "no_url" break out of the switch to the serverError return below.
            case "http": break;
            case "no_url": break;
            case "no_space":
                return StringRes.noSpace;
            case "corrupt":
                return StringRes.downloadCorrupt;
            case "incomplete":
                return StringRes.downloadInterrupted;
            // "network" shares its message with "incomplete". "failed" and any unknown code reach
            // default.
            case "network":
                return StringRes.downloadInterrupted;
            default: return StringRes.downloadFailed;
        }
        return StringRes.serverError;
    }

    public final int errorTitleRes(String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        int hash = code.hashCode();
        // Each hash branch is confirmed with equals, so a different string with the same hash
        // still falls through to downloadFailed. Only corrupt, network and http have titles of
        // their own.
        if (hash == 955180557) {
            if (code.equals("corrupt")) {
                return StringRes.corruptTitle;
            }
        } else if (hash == 1843485230) {
            if (code.equals("network")) {
                return StringRes.networkError;
            }
        } else if (hash == 3213448) {
            if (code.equals("http")) {
                return StringRes.serverError;
            }
        }
        return StringRes.downloadFailed;
    }
}
