/*
 * Serializes the shown exchange, the last translated text and a pair key into one JSON string, and
 * reads it back as a ShownState. The exchange is stored under "e" in the same object layout that
 * HistoryStore.codec uses for history entries. encode returns null when there is no exchange, and
 * decode returns null for a null or unreadable string, so an absent state passes through both
 * directions as null.
 */
package com.veltanix.translator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public final class ShownStateCodec {
    public static final ShownStateCodec shared = new ShownStateCodec();

    public static final class ShownState {
        private final Exchange current;
        private final String lastTranslated;
        private final String pairKey;

        public ShownState(Exchange current, String lastTranslated, String pairKey) {
            this.current = current;
            this.lastTranslated = lastTranslated;
            this.pairKey = pairKey;
        }

        public final Exchange getCurrent() {
            return this.current;
        }

        public final String getLastTranslated() {
            return this.lastTranslated;
        }

        public final String getPairKey() {
            return this.pairKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ShownState)) {
                return false;
            }
            ShownState other = (ShownState) o;
            if (!Objects.equals(current, other.current)) {
                return false;
            }
            if (!Objects.equals(lastTranslated, other.lastTranslated)) {
                return false;
            }
            if (!Objects.equals(pairKey, other.pairKey)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = current.hashCode() * 31;
            // Only lastTranslated is null-checked; current and pairKey are hashed directly.
            return (result + (lastTranslated == null ? 0 : lastTranslated.hashCode())) * 31 + pairKey.hashCode();
        }

        @Override
        public String toString() {
            return "Shown(current=" + current + ", lastTranslated=" + lastTranslated + ", pairKey=" + pairKey + ")";
        }
    }

    private ShownStateCodec() {
    }

    public final String encode(Exchange exchange, String lastTranslated, String pairKey) {
        try {
            if (exchange == null) {
                return null;
            }
            // A null lastTranslated is written as JSON null so that decode can tell it apart from
            // text. A null pairKey makes put remove "pair", and decode then reads it as "".
            return new JSONObject().put("e", HistoryStore.codec.encode(exchange)).put("last", lastTranslated != null ? lastTranslated : JSONObject.NULL).put("pair", pairKey).toString();
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    public final ShownState decode(String json) {
        try {
            if (json == null) {
                return null;
            }
            JSONObject root = new JSONObject(json);
            // A missing or JSON-null "last" decodes to null; a missing "pair" decodes to "".
            return new ShownState(HistoryStore.codec.decode(root.getJSONObject("e")), root.isNull("last") ? null : root.getString("last"), root.optString("pair"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
