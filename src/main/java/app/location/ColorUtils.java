/*
 * Turns "#RRGGBB" strings into ARGB ints by swapping "#" for an alpha prefix; "FF" means opaque.
 */
package app.location;

public abstract class ColorUtils {

   public static int parseColor(String hex) {
      return (int) Long.parseLong(hex.replace("#", "FF"), 16);
   }

   public static int parseColorWithPrefix(String hex, String prefix) {
      return (int) Long.parseLong(hex.replace("#", prefix), 16);
   }
}
