/* Stand-in for the maker's common model MapHolder (not served by any registry): wraps a map for a service call. */
package ru.seltevo.common.model;

import java.util.Map;

public class MapHolder<K, V> {

   private final Map<K, V> map;

   public MapHolder(Map<K, V> map) {
      this.map = map;
   }

   public Map<K, V> getMap() {
      return map;
   }
}
