/*
 * Reads an update JSON reply into UpdateChecker.UpdateInfo and returns null instead of throwing
 * when the text is malformed or a required field is missing. Small helpers check the download URL,
 * compare version codes and pick the release notes for a language; parseUpdate relies on the URL
 * check itself.
 */
package com.veltanix.translator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONObject;

/** Безопасный парсинг update-ответа. Невалидный JSON / неполные поля → null (не падаем). */
public final class UpdateInfoParser {

    private UpdateInfoParser() { }

    public static final UpdateInfoParser INSTANCE = new UpdateInfoParser();

    /** download_url обязан быть https: (без него — не принимаем к скачиванию). */
    public final boolean isValidUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        return StringsKt.startsWith(url, "https://", false) && url.length() > 8;
    }

    /** versionCode сервера строго выше установленного. Нет версии → false. */
    public final boolean isNewer(UpdateChecker.UpdateInfo info, int currentVc) {
        // A null info returns false, and so does an equal versionCode. For example, 79 against 78
        // is true, and 78 against 78 is false.
        return info != null && info.getVersionCode() > currentVc;
    }

    /** Язык: ru → release_notes, иначе → release_notes_en (фолбэк ru, если английское пустое). */
    public final String pickNotes(UpdateChecker.UpdateInfo info, String language) {
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(language, "language");
        // Blank means empty or whitespace only. With language "en" and notesEn " ", the Russian
        // notes are returned.
        if (Intrinsics.areEqual(language, "ru") || StringsKt.isBlank(info.getNotesEn())) return info.getNotes();
        return info.getNotesEn();
    }

    public final UpdateChecker.UpdateInfo parseUpdate(String body) {
        Intrinsics.checkNotNullParameter(body, "body");

        JSONObject json;
        // Any Throwable from the constructor is caught, not only a JSON syntax error, and it
        // becomes null.
        try {
            json = new JSONObject(body);
        } catch (Throwable e) {
            json = null;
        }

        if (json == null) {
            return null;
        }

        // A missing or non-numeric versionCode defaults to 0, and a missing version or URL
        // defaults to "", so each of these leads to rejection below.
        int vc     = json.optInt("versionCode", 0);
        String ver = json.optString("version", "");
        String url = json.optString("download_url", "");
        if (vc <= 0 || StringsKt.isBlank(ver) || !isValidUrl(url)) {
            return null;
        }

        // The remaining fields are optional. They default to "" or 0 and never cause rejection.
        String notes   = json.optString("release_notes", "");
        long size      = json.optLong("size", 0L);
        String sha     = json.optString("sha256", "");
        int minSupport = json.optInt("minSupportedVersionCode", 0);
        String notesEn = json.optString("release_notes_en", "");

        return new UpdateChecker.UpdateInfo(vc, ver, notes, size, sha, minSupport, url, notesEn);
    }
}
