/*
 * Holds a fixed catalog of Lang entries and resolves free-form user text or exact codes to one of
 * them. findByQuery normalizes the query and delegates to matchLanguage. matchLanguage tries exact
 * matches on several fields before falling back to prompts contained in the query. findByCode
 * never returns null because it falls back to the first catalog entry. getNameResId maps a code to
 * a UiStrings constant, which localizedName turns into display text through an Android Context.
 */
package app.core;

import android.content.Context;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class LanguageCatalog {
   public static final LanguageCatalog instance = new LanguageCatalog();
   /**
    * Order matters: findByCode falls back to element 0, the "ru" entry, and matchLanguage returns
    * the earliest entry when several match. Each entry takes a code, a flag, three strings and a
    * Locale. Some Locales are built from the bare code, while others use the JDK constants.
    */
   public static final List<Lang> languages = CollectionsKt.listOf(new Lang[]{
         new Lang("ru", "🇷🇺", "Русский", "Русский", "русский", new Locale("ru")),
         new Lang("kk", "🇰🇿", "Казахский", "Қазақша", "казахский", new Locale("kk")),
         new Lang("ky", "🇰🇬", "Киргизский", "Кыргызча", "киргизский", new Locale("ky")),
         new Lang("en", "🇬🇧", "Английский", "English", "английский", Locale.ENGLISH),
         new Lang("vi", "🇻🇳", "Вьетнамский", "Tiếng Việt", "вьетнамский", new Locale("vi")),
         new Lang("es", "🇪🇸", "Испанский", "Español", "испанский", new Locale("es")),
         new Lang("zh", "🇨🇳", "Китайский", "中文", "китайский", Locale.CHINESE),
         new Lang("th", "🇹🇭", "Тайский", "ไทย", "тайский", new Locale("th")),
         new Lang("fr", "🇫🇷", "Французский", "Français", "французский", Locale.FRENCH),
         new Lang("de", "🇩🇪", "Немецкий", "Deutsch", "немецкий", Locale.GERMAN),
         new Lang("it", "🇮🇹", "Итальянский", "Italiano", "итальянский", Locale.ITALIAN),
         new Lang("pt", "🇵🇹", "Португальский", "Português", "португальский", new Locale("pt")),
         new Lang("ja", "🇯🇵", "Японский", "日本語", "японский", Locale.JAPANESE),
         new Lang("ko", "🇰🇷", "Корейский", "한국어", "корейский", Locale.KOREAN),
         new Lang("tr", "🇹🇷", "Турецкий", "Türkçe", "турецкий", new Locale("tr")),
         new Lang("id", "🇮🇩", "Индонезийский", "Bahasa Indonesia", "индонезийский", new Locale("id")),
         new Lang("ar", "🇸🇦", "Арабский", "العربية", "арабский", new Locale("ar")),
         new Lang("hi", "🇮🇳", "Хинди", "हिन्दी", "хинди", new Locale("hi")),
         new Lang("ne", "🇳🇵", "Непальский", "नेपाली", "непальский", new Locale("ne"))
   });

   private LanguageCatalog() {
   }

   /**
    * A null query behaves like an empty one and yields null. Otherwise the query is trimmed of
    * surrounding whitespace and lowercased with Locale.ROOT, so the result does not depend on the
    * device locale.
    */
   public static final Lang findByQuery(String query) {
      String source = query;
      if (query == null) {
         source = "";
      }

      query = StringsKt.trim((CharSequence)source).toString();
      Locale locale = Locale.ROOT;
      Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
      String q = query.toLowerCase(locale);
      Intrinsics.checkNotNullExpressionValue(q, "toLowerCase(...)");
      return matchLanguage(q, languages);
   }

   /**
    * Comparison is exact and case-sensitive. An unknown or null code, such as "RU" or "xx",
    * returns the first catalog entry instead of null.
    */
   public static final Lang findByCode(String code) {
      Iterator iterator = languages.iterator();

      Object found;
      while(true) {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         Object element = iterator.next();
         if (Intrinsics.areEqual(((Lang)element).getCode(), code)) {
            found = element;
            break;
         }
      }

      Lang lang = (Lang)found;
      if (lang == null) {
         lang = (Lang)languages.get(0);
      }

      return lang;
   }

   /**
    * The query arrives already lowercased from findByQuery. Prompts and codes are compared as
    * stored, while the two name fields are lowercased here. An entry whose prompt or code holds
    * capitals can therefore be matched exactly only through its names.
    */
   private static final Lang matchLanguage(String query, List<Lang> list) {
      if (query.length() == 0) {
         return null;
      } else {
         Iterator iterator = list.iterator();

         Object match;
         // For each entry in list order, the checks run prompt, then code, then lowered ruName,
         // then lowered nativeName. The first entry passing any check wins, so an earlier entry's
         // name beats a later entry's prompt.
         while(true) {
            if (!iterator.hasNext()) {
               match = null;
               break;
            }

            Object element = iterator.next();
            Lang it = (Lang)element;
            if (Intrinsics.areEqual(query, it.getPrompt())) {
               match = element;
               break;
            }

            if (!Intrinsics.areEqual(query, it.getCode())) {
               String ruName = it.getRuName();
               Locale locale = Locale.ROOT;
               Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
               String lowered = ruName.toLowerCase(locale);
               Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
               if (Intrinsics.areEqual(query, lowered)) {
                  match = element;
                  break;
               }

               String nativeName = it.getNativeName();
               locale = Locale.ROOT;
               Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
               lowered = nativeName.toLowerCase(locale);
               Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
               if (Intrinsics.areEqual(query, lowered)) {
                  match = element;
                  break;
               }
               continue;
            }

            match = element;
            break;
         }

         Lang exact = (Lang)match;
         if (exact == null) {
            ArrayList candidates = new ArrayList();
            Iterator listIterator = list.iterator();

            while(listIterator.hasNext()) {
               Object element = listIterator.next();
               Lang it = (Lang)element;
               // This is a case-sensitive substring test: an entry qualifies when its whole prompt
               // appears anywhere inside the query, such as a prompt embedded in a longer
               // sentence.
               if (StringsKt.contains(query, it.getPrompt(), false)) {
                  candidates.add(element);
               }
            }

            // No exact hit: take the candidate with the longest prompt, the first one on ties.
            Iterator candidateIterator = candidates.iterator();
            match = null;
            // Example: if the candidates in list order have prompt lengths 7, 9 and 9, longest
            // moves from 7 to 9 at the second candidate and stays there, so the second is
            // returned.
            if (candidateIterator.hasNext()) {
               match = candidateIterator.next();
               if (candidateIterator.hasNext()) {
                  int longest = ((Lang)match).getPrompt().length();

                  do {
                     Object candidate = candidateIterator.next();
                     int length = ((Lang)candidate).getPrompt().length();
                     if (longest < length) {
                        match = candidate;
                        longest = length;
                     }
                  } while(candidateIterator.hasNext());
               }
            }
         }

         // Null when the query is empty or when neither exact nor substring matching found an
         // entry.
         return (Lang)match;
      }
   }

   /**
    * Covers the same nineteen codes as the catalog. Any other code, including one differing only
    * in case such as "EN", gets the same constant as "en".
    */
   public static final int getNameResId(String code) {
      Intrinsics.checkNotNullParameter(code, "code");
      switch(code) {
      case "ar":
         return UiStrings.LANG_AR;
      case "de":
         return UiStrings.LANG_DE;
      case "en":
         return UiStrings.LANG_EN;
      case "es":
         return UiStrings.LANG_ES;
      case "fr":
         return UiStrings.LANG_FR;
      case "hi":
         return UiStrings.LANG_HI;
      case "id":
         return UiStrings.LANG_ID;
      case "it":
         return UiStrings.LANG_IT;
      case "ja":
         return UiStrings.LANG_JA;
      case "kk":
         return UiStrings.LANG_KK;
      case "ko":
         return UiStrings.LANG_KO;
      case "ky":
         return UiStrings.LANG_KY;
      case "ne":
         return UiStrings.LANG_NE;
      case "pt":
         return UiStrings.LANG_PT;
      case "ru":
         return UiStrings.LANG_RU;
      case "th":
         return UiStrings.LANG_TH;
      case "tr":
         return UiStrings.LANG_TR;
      case "vi":
         return UiStrings.LANG_VI;
      case "zh":
         return UiStrings.LANG_ZH;
      default:
         break;
      }

      return UiStrings.LANG_EN;
   }

   /**
    * Unlike findByCode, this does not fall back to the first entry. A code missing from the
    * catalog returns fallback. Only a listed code is resolved through getNameResId and
    * context.getString, so the text follows the app's current resources.
    */
   public static final String localizedName(Context context, String code, String fallback) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(code, "code");
      Intrinsics.checkNotNullParameter(fallback, "fallback");
      if (languages.isEmpty()) {
         return fallback;
      } else {
         Iterator iterator = languages.iterator();

         Object found;
         while(true) {
            if (!iterator.hasNext()) {
               found = null;
               break;
            }

            Object element = iterator.next();
            if (Intrinsics.areEqual(((Lang)element).getCode(), code)) {
               found = element;
               break;
            }
         }

         if (found == null) {
            return fallback;
         } else {
            String name = context.getString(getNameResId(code));
            Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            return name;
         }
      }
   }

   public final List<Lang> getLanguages() {
      return languages;
   }
}
