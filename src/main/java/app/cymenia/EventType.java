package app.cymenia;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public enum EventType {
   SCROLL,
   VISIBILITY;

   @Override
   public String toString() {
      String name = super.toString();
      // Locale.US keeps the lowercase name stable, for example "visibility", regardless of the
      // device locale.
      Locale locale = Locale.US;
      Intrinsics.checkNotNullExpressionValue(locale, "US");
      String lowerCase = name.toLowerCase(locale);
      Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
      return lowerCase;
   }
}
