/* Stand-in for the maker's common TimeUtils (not served by any registry): date formatting and parsing. */
package ru.seltevo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

   public static String format(Date date, String pattern) {
      return new SimpleDateFormat(pattern).format(date);
   }

   /**
    * Null when the text does not parse in full as the pattern.
    */
   public static Calendar parseCalendar(String text, String pattern) {
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      format.setLenient(false);
      try {
         Calendar result = Calendar.getInstance();
         result.setTime(format.parse(text));
         return result;
      } catch (ParseException e) {
         return null;
      }
   }
}
