/* Stand-in for the maker's Async (not served by any registry): a computation started at once, its value taken later. */
package ru.seltevo.common.function;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import ru.seltevo.bgbilling.common.BGException;

public class Async<T> {

   private final CompletableFuture<T> future;

   private Async(CompletableFuture<T> future) {
      this.future = future;
   }

   public static <T> Async<T> of(Callable<T> callable) {
      return new Async<>(CompletableFuture.supplyAsync(() -> {
         try {
            return callable.call();
         } catch (Exception e) {
            throw new CompletionException(e);
         }
      }));
   }

   public T get() throws BGException {
      try {
         return future.join();
      } catch (CompletionException e) {
         if (e.getCause() instanceof BGException) {
            throw (BGException) e.getCause();
         }
         throw new BGException(e.getCause());
      }
   }
}
