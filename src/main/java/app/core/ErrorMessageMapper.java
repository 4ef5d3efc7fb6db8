/*
 * Maps a server error reason, plus an optional limit type, to a string resource id through the
 * stateless singleton INSTANCE.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorMessageMapper {
    public static final ErrorMessageMapper INSTANCE = new ErrorMessageMapper();

    private ErrorMessageMapper() {
    }

    /**
     * Only the "quota_exceeded" reason reads limitType, which may be null. Any reason not listed,
     * including one with different letter case, yields stringn0.
     */
    public final int messageFor(String reason, String limitType) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        switch (reason) {
            case "quota_exceeded":
                // areEqual accepts null, so a null limitType selects stringv0, and only the exact
                // value "calls" selects stringH0.
                return Intrinsics.areEqual(limitType, "calls") ? StringRes.stringH0 : StringRes.stringv0;
            case "rate_limited":
                return StringRes.stringA0;
            case "audio_too_large":
                return StringRes.stringr;
            case "token_invalid":
                return StringRes.stringl;
            case "token_expired":
                return StringRes.stringm;
            case "text_too_large":
                return StringRes.stringI0;
            // This reason shares stringA0 with "rate_limited", so both show the same message.
            case "too_many_sessions":
                return StringRes.stringA0;
            case "unknown_route":
                return StringRes.stringf1;
            default:
                break;
        }
        return StringRes.stringn0;
    }
}
