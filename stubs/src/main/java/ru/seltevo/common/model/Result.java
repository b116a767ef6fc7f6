/* Stand-in for the maker's common model Result (not served by any registry): a list plus named attributes. */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Result<T> {

   private final List<T> list = new ArrayList<>();
   private final Map<String, Object> attributes = new HashMap<>();

   public List<T> getList() {
      return list;
   }

   public Object getAttribute(String name) {
      return attributes.get(name);
   }

   public Result<T> setAttribute(String name, Object value) {
      attributes.put(name, value);
      return this;
   }
}
