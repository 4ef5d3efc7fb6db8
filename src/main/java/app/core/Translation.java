/*
 * Immutable value type holding a language code, a label and a text, with field-wise equality,
 * hashing and a short text form.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Translation {
   private final String code;
   private final String label;
   private final String text;

   public Translation(String code, String label, String text) {
      Intrinsics.checkNotNullParameter(code, "code");
      Intrinsics.checkNotNullParameter(label, "label");
      Intrinsics.checkNotNullParameter(text, "text");
      this.code = code;
      this.label = label;
      this.text = text;
   }

   public final String getCode() {
      return this.code;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getText() {
      return this.text;
   }

   // Bits of mask select which fields are taken from the given instance instead of the arguments.
   public static Translation copy$default(Translation translation, String code, String label, String text, int mask, Object unused) {
      // Example: mask 5 sets bits 1 and 4, so code and text come from translation while label
      // comes from the argument. The final Object parameter is ignored.
      return translation.copy((mask & 1) != 0 ? translation.code : code, (mask & 2) != 0 ? translation.label : label, (mask & 4) != 0 ? translation.text : text);
   }

   public final Translation copy(String code, String label, String text) {
      Intrinsics.checkNotNullParameter(code, "code");
      Intrinsics.checkNotNullParameter(label, "label");
      Intrinsics.checkNotNullParameter(text, "text");
      return new Translation(code, label, text);
   }

   /**
    * The text form uses the short prefix Tr rather than the class name.
    */
   public String toString() {
      return "Tr(code=" + this.code + ", label=" + this.label + ", text=" + this.text + ")";
   }

   /**
    * Combines the three fields in declaration order with multiplier 31. equals compares the same
    * fields, so equal instances always hash alike.
    */
   public int hashCode() {
      int result = this.code.hashCode();
      result = result * 31 + this.label.hashCode();
      result = result * 31 + this.text.hashCode();
      return result;
   }

   /**
    * Only another Translation with equal code, label and text is equal. A null argument fails the
    * instanceof test and returns false.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Translation)) {
         return false;
      } else {
         Translation that = (Translation)other;
         if (!Intrinsics.areEqual(this.code, that.code)) {
            return false;
         } else if (!Intrinsics.areEqual(this.label, that.label)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.text, that.text);
         }
      }
   }
}
