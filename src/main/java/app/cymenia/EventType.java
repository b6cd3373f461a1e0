/*
 * Names the two event kinds; toString() lower-cases with Locale.US, so SCROLL gives "scroll" on
 * any device locale.
 */
package app.cymenia;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public enum EventType {
   SCROLL,
   VISIBILITY;

   @Override
   public String toString() {
      String lowerCase = super.toString().toLowerCase(Locale.US);
      Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
      return lowerCase;
   }
}
