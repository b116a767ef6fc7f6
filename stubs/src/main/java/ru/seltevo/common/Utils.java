/* Stand-in for the maker's common Utils (not served by any registry): the helpers the dialog calls. */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;

public class Utils {

   public static boolean isEmptyString(String str) {
      return str == null || str.isEmpty();
   }

   public static boolean isBlankString(String str) {
      return str == null || str.trim().isEmpty();
   }

   public static int parseInt(String str, int defaultValue) {
      try {
         return Integer.parseInt(str.trim());
      } catch (RuntimeException e) {
         return defaultValue;
      }
   }

   public static <T> List<T> maskNull(List<T> list) {
      return list == null ? new ArrayList<>() : list;
   }

   public static String maskNull(String str) {
      return str == null ? "" : str;
   }
}
