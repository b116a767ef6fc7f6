/* Stand-in for the maker's common model IdTitle (not served by any registry): an id with a title. */
package ru.seltevo.common.model;

import java.io.Serializable;

public class IdTitle implements Serializable {

   private final int id;
   private final String title;

   public IdTitle(int id, String title) {
      this.id = id;
      this.title = title;
   }

   public int getId() {
      return id;
   }

   public String getTitle() {
      return title;
   }
}
