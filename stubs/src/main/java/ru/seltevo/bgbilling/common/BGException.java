/* Stand-in for the billing kernel's BGException (not served by any registry). */
package ru.seltevo.bgbilling.common;

public class BGException extends Exception {

   public BGException(String message) {
      super(message);
   }

   public BGException(Throwable cause) {
      super(cause);
   }
}
