/*
 * Lists the interface languages the app can switch to and maps stored or system language tags onto
 * them. findByTag does an exact lookup. normalizeTag rewrites tags through aliases first and falls
 * back to "en". resolveLanguage prefers a stored tag only when it is listed and otherwise keeps
 * the current one. The list and map are built once at class load and shared by all calls.
 */
package app.core;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class UiLanguages {
   public static final UiLanguages INSTANCE = new UiLanguages();
   /**
    * English comes first. findByTag and normalizeTag return the earliest entry with a matching
    * tag, and every tag in this list is distinct.
    */
   private static final List<UiLanguage> languages = CollectionsKt.listOf(new UiLanguage[]{
         new UiLanguage("en", "🇬🇧", "English", "English"),
         new UiLanguage("ru", "🇷🇺", "Russian", "Русский"),
         new UiLanguage("vi", "🇻🇳", "Vietnamese", "Tiếng Việt"),
         new UiLanguage("ko", "🇰🇷", "Korean", "한국어"),
         new UiLanguage("zh", "🇨🇳", "Chinese", "中文"),
         new UiLanguage("ja", "🇯🇵", "Japanese", "日本語"),
         new UiLanguage("es", "🇪🇸", "Spanish", "Español"),
         new UiLanguage("fr", "🇫🇷", "French", "Français"),
         new UiLanguage("de", "🇩🇪", "German", "Deutsch"),
         new UiLanguage("it", "🇮🇹", "Italian", "Italiano"),
         new UiLanguage("pt", "🇵🇹", "Portuguese", "Português"),
         new UiLanguage("tr", "🇹🇷", "Turkish", "Türkçe"),
         new UiLanguage("th", "🇹🇭", "Thai", "ไทย"),
         new UiLanguage("id", "🇮🇩", "Indonesian", "Bahasa Indonesia"),
         new UiLanguage("ar", "🇸🇦", "Arabic", "العربية"),
         new UiLanguage("hi", "🇮🇳", "Hindi", "हिन्दी"),
         new UiLanguage("ne", "🇳🇵", "Nepali", "नेपाली"),
         new UiLanguage("kk", "🇰🇿", "Kazakh", "Қазақша"),
         new UiLanguage("ky", "🇰🇬", "Kyrgyz", "Кыргызча")
   });
   // Legacy language codes mapped to their current form.
   private static final Map<String, String> aliases = MapsKt.mapOf(
         TuplesKt.to("in", "id"),
         TuplesKt.to("iw", "he"),
         TuplesKt.to("ji", "yi")
   );

   private UiLanguages() {
   }

   public final List<UiLanguage> getLanguages() {
      return languages;
   }

   /**
    * Exact, case-sensitive match. Unlisted tags such as "EN" or "en-US" return null, which callers
    * must handle.
    */
   public static final UiLanguage findByTag(String tag) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Iterator iterator = languages.iterator();

      Object found;
      while(true) {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         Object element = iterator.next();
         if (Intrinsics.areEqual(((UiLanguage)element).getTag(), tag)) {
            found = element;
            break;
         }
      }

      return (UiLanguage)found;
   }

   /**
    * Only "in" maps to a listed tag. "iw" and "ji" become "he" and "yi", which are not listed, so
    * they end as "en" like any unknown tag. Example: "in" gives "id", "pt" stays "pt", and "pt-BR"
    * gives "en".
    */
   public final String normalizeTag(String tag) {
      String alias = (String)aliases.get(tag);
      if (alias != null) {
         tag = alias;
      }

      Iterator iterator = languages.iterator();

      Object found;
      while(true) {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         Object element = iterator.next();
         if (Intrinsics.areEqual(((UiLanguage)element).getTag(), tag)) {
            found = element;
            break;
         }
      }

      UiLanguage language = (UiLanguage)found;
      if (language != null) {
         String result = language.getTag();
         if (result != null) {
            return result;
         }
      }

      return "en";
   }

   /**
    * No alias rewriting happens here. A stored "in" is not listed, so current is returned
    * unchanged, as it is for a null stored value. current itself is never checked against the
    * list.
    */
   public final String resolveLanguage(String stored, String current) {
      Intrinsics.checkNotNullParameter(current, "current");
      if (stored != null) {
         UiLanguage matched = INSTANCE.findByTag(stored);
         String candidate;
         if (matched != null) {
            candidate = stored;
         } else {
            candidate = null;
         }

         if (candidate != null) {
            return candidate;
         }
      }

      return current;
   }
}
