/*
 * Holds a fixed list of downloadable text-to-speech voices and answers lookups by language and by
 * id. The static initializer derives codes, the distinct language codes in list order, from
 * voices. Voice choices are read from and written to a caller-supplied SharedPreferences under
 * "voice_" plus the language code, with "system" as the fallback id. Two helpers build the sample
 * and model-archive URLs from a voice id.
 */
package com.veltanix.translator;

import android.content.SharedPreferences;

import app.core.StringRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class VoiceCatalog {
    /**
     * Assigned in the static block below from voices.
     */
    private static final List codes;
    public static final VoiceCatalog INSTANCE = new VoiceCatalog();
    /**
     * Constructor arguments are id, language code, display label, female flag, size in MB, sid,
     * length scale and credit string resource.
     */
    private static final List voices = CollectionsKt.listOf(new Voice[]{new Voice("ru_dmitri", "ru", "Дмитрий ♂", false, 66, 0, 1.0f, 0), new Voice("ru_denis", "ru", "Денис ♂", false, 66, 0, 1.0f, 0), new Voice("en_cori", "en", "Cori ♀ · UK", true, 111, 0, 1.0f, 0), new Voice("vi_vais1000", "vi", "Mai ♀", true, 66, 0, 1.0f, StringRes.viVoiceCredit)});

    public static final class Voice {
        private final int creditRes;
        private final boolean female;
        private final String id;
        private final String label;
        private final float lengthScale;
        private final String langCode;
        private final int sid;
        private final int sizeMB;

        public Voice(String id, String langCode, String label, boolean female, int sizeMB, int sid, float lengthScale, int creditRes) {
            this.id = id;
            this.langCode = langCode;
            this.label = label;
            this.female = female;
            this.sizeMB = sizeMB;
            this.sid = sid;
            this.lengthScale = lengthScale;
            this.creditRes = creditRes;
        }

        public final int getCreditRes() {
            return this.creditRes;
        }

        public final String getId() {
            return this.id;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getLangCode() {
            return this.langCode;
        }

        public final float getLengthScale() {
            return this.lengthScale;
        }

        public final int getSid() {
            return this.sid;
        }

        public final int getSizeMb() {
            return this.sizeMB;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Voice)) {
                return false;
            }
            Voice other = (Voice) o;
            if (!Objects.equals(id, other.id)) {
                return false;
            }
            if (!Objects.equals(langCode, other.langCode)) {
                return false;
            }
            if (!Objects.equals(label, other.label)) {
                return false;
            }
            if (female != other.female) {
                return false;
            }
            if (sizeMB != other.sizeMB) {
                return false;
            }
            if (sid != other.sid) {
                return false;
            }
            // Float.compare keeps equality consistent with Float.hashCode, including for NaN.
            if (Float.compare(lengthScale, other.lengthScale) != 0) {
                return false;
            }
            return creditRes == other.creditRes;
        }

        @Override
        public int hashCode() {
            return ((((((id.hashCode() * 31 + langCode.hashCode()) * 31 + label.hashCode()) * 31 + Boolean.hashCode(female)) * 31
                    + Integer.hashCode(sizeMB)) * 31 + Integer.hashCode(sid)) * 31 + Float.hashCode(lengthScale)) * 31
                    + Integer.hashCode(creditRes);
        }

        @Override
        public String toString() {
            return "Voice(id=" + id + ", langCode=" + langCode + ", label=" + label + ", female=" + female + ", sizeMB=" + sizeMB + ", sid="
                    + sid + ", lengthScale=" + lengthScale + ", creditRes=" + creditRes + ")";
        }
    }

    private VoiceCatalog() {
    }

    static {
        // Static initializers run in textual order, so this block sees voices already assigned.
        // Placed above the voices declaration, it would read null.
        List list = voices;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(((Voice) it.next()).getLangCode());
        }
        // distinct keeps first occurrences in order, so the list above yields ru, en, vi.
        codes = CollectionsKt.distinct(arrayList);
    }

    public final List<String> getCodes() {
        return codes;
    }

    /**
     * Exact code match; "ru" gives two voices, and an unknown code gives an empty list.
     */
    public final List<Voice> forLanguage(String code) {
        List list = voices;
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            if (Objects.equals(((Voice) obj).getLangCode(), code)) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }

    /**
     * Linear search that returns the first voice with this id, or null if none has it.
     */
    public final Voice findById(String id) {
        Iterator it = voices.iterator();
        while (it.hasNext()) {
            Object voice = it.next();
            if (Objects.equals(((Voice) voice).getId(), id)) {
                return (Voice) voice;
            }
        }
        return null;
    }

    /**
     * Returns the stored id only if it names a known voice of this same language. Stored "en_cori"
     * under "voice_ru" gives "system", as does "system" itself, because no voice has that id.
     */
    public final String selectedVoiceId(SharedPreferences prefs, String code) {
        String string = prefs.getString("voice_" + code, "system");
        if (string == null) {
            string = "system";
        }
        Voice findById = findById(string);
        return Objects.equals(findById != null ? findById.getLangCode() : null, code) ? string : "system";
    }

    /**
     * No check is made here; selectedVoiceId discards an id that does not fit the language when it
     * is read.
     */
    public final void saveVoice(SharedPreferences prefs, String code, String voiceId) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("voice_" + code, voiceId).apply();
    }

    /**
     * The id is appended as is, with no URL encoding.
     */
    public final String sampleUrl(String id) {
        return "https://downloads.example/tts-models/samples/" + id + ".mp3";
    }

    public final String modelArchiveUrl(String id) {
        return "https://downloads.example/tts-models/" + id + ".zip";
    }
}
