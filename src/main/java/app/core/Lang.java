/*
 * Describes one selectable language as an immutable value: a code, a flag, the ru and native
 * names, a prompt string and a ttsLocale. equals, hashCode and toString cover all six fields, so
 * two entries that differ only in prompt are distinct.
 */
package app.core;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class Lang {
    private final String code;
    private final String flag;
    private final String nativeName;
    private final String prompt;
    private final String ruName;
    private final Locale ttsLocale;

    /**
     * Every argument is rejected when null, which lets hashCode call hashCode on each field
     * without checking it first. The ru argument is stored in ruName.
     */
    public Lang(String code, String flag, String ru, String nativeName, String prompt, Locale ttsLocale) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(flag, "flag");
        Intrinsics.checkNotNullParameter(ru, "ru");
        Intrinsics.checkNotNullParameter(nativeName, "native");
        Intrinsics.checkNotNullParameter(prompt, "prompt");
        Intrinsics.checkNotNullParameter(ttsLocale, "ttsLocale");
        this.code = code;
        this.flag = flag;
        this.ruName = ru;
        this.nativeName = nativeName;
        this.prompt = prompt;
        this.ttsLocale = ttsLocale;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getFlag() {
        return this.flag;
    }

    public final String getNativeName() {
        return this.nativeName;
    }

    public final String getPrompt() {
        return this.prompt;
    }

    public final String getRuName() {
        return this.ruName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Lang)) {
            return false;
        }
        Lang lang = (Lang) obj;
        // Every field is compared, including the Locale, so two entries with equal codes can still
        // be unequal.
        if (!Intrinsics.areEqual(this.code, lang.code) || !Intrinsics.areEqual(this.flag, lang.flag) || !Intrinsics.areEqual(this.ruName, lang.ruName) || !Intrinsics.areEqual(this.nativeName, lang.nativeName) || !Intrinsics.areEqual(this.prompt, lang.prompt) || !Intrinsics.areEqual(this.ttsLocale, lang.ttsLocale)) {
            return false;
        }
        return true;
    }

    public final Locale getTtsLocale() {
        return this.ttsLocale;
    }

    @Override
    public int hashCode() {
        // Folds the field hashes in constructor order with multiplier 31: h =
        // ((((code*31+flag)*31+ru)*31+native)*31+prompt)*31+locale. It uses the same fields as
        // equals, so equal objects always hash alike.
        return (((((((((this.code.hashCode() * 31) + this.flag.hashCode()) * 31) + this.ruName.hashCode()) * 31) + this.nativeName.hashCode()) * 31) + this.prompt.hashCode()) * 31) + this.ttsLocale.hashCode();
    }

    @Override
    public String toString() {
        return "Lang(code=" + this.code + ", flag=" + this.flag + ", ru=" + this.ruName + ", native=" + this.nativeName + ", prompt=" + this.prompt + ", ttsLocale=" + this.ttsLocale + ")";
    }
}
