/*
 * Immutable value type describing one selectable interface language by tag, flag, English name and
 * own-language name, and composing the label shown for it.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class UiLanguage {
   private final String tag;
   private final String flag;
   private final String english;
   private final String autonym;

   public UiLanguage(String tag, String flag, String english, String autonym) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(flag, "flag");
      Intrinsics.checkNotNullParameter(english, "english");
      Intrinsics.checkNotNullParameter(autonym, "autonym");
      this.tag = tag;
      this.flag = flag;
      this.english = english;
      this.autonym = autonym;
   }

   public final String getTag() {
      return this.tag;
   }

   public final String getFlag() {
      return this.flag;
   }

   public final String getEnglish() {
      return this.english;
   }

   public final String getAutonym() {
      return this.autonym;
   }

   public final String getDisplayName() {
      // When the two names differ, the autonym follows in parentheses. For example, the "ru" entry
      // gives the flag, two spaces, then "Russian (Русский)". For "en" both names are "English",
      // so only the flag and "English" appear. The double space after the flag is literal.
      return !Intrinsics.areEqual(this.autonym, this.english) ? (this.flag + "  " + this.english + " (" + this.autonym + ")") : (this.flag + "  " + this.english);
   }

   public String toString() {
      // The text form uses the short prefix UiLang rather than the class name.
      return "UiLang(tag=" + this.tag + ", flag=" + this.flag + ", english=" + this.english + ", autonym=" + this.autonym + ")";
   }

   /**
    * Hash and equality both cover all four fields in the same order, so two entries differing only
    * in flag are distinct.
    */
   public int hashCode() {
      int result = this.tag.hashCode();
      result = result * 31 + this.flag.hashCode();
      result = result * 31 + this.english.hashCode();
      result = result * 31 + this.autonym.hashCode();
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof UiLanguage)) {
         return false;
      } else {
         UiLanguage that = (UiLanguage)other;
         if (!Intrinsics.areEqual(this.tag, that.tag)) {
            return false;
         } else if (!Intrinsics.areEqual(this.flag, that.flag)) {
            return false;
         } else if (!Intrinsics.areEqual(this.english, that.english)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.autonym, that.autonym);
         }
      }
   }
}
