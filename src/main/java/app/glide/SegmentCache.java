/*
 * LinkedHashMap from String keys to Pair values that never holds more than 200 entries. The
 * Object-typed overrides accept only a String key, and a Pair value where one is given, and route
 * to typed overloads that call the LinkedHashMap versions. Any other argument gets false, null or
 * the given default without touching the map. Size and the key, value and entry views pass
 * straight through to the superclass.
 */
package app.glide;

import kotlin.Pair;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** 최대 200개까지만 유지하는 캐시 — 넘치면 가장 오래된 항목을 버린다. */
public final class SegmentCache extends LinkedHashMap {
      @Override
      public final boolean containsKey(Object key) {
         boolean found;
         if (key instanceof String) {
            found = this.containsKey((String) key);
         } else {
            found = false;
         }

         return found;
      }

      public boolean containsKey(String key) {
         return super.containsKey(key);
      }

      @Override
      public final boolean containsValue(Object value) {
         boolean found;
         if (value instanceof Pair) {
            found = this.containsValue((Pair) value);
         } else {
            found = false;
         }

         return found;
      }

      public Set getEntries() {
         return super.entrySet();
      }

      @Override
      public final Set entrySet() {
         return this.getEntries();
      }

      public boolean containsValue(Pair value) {
         return super.containsValue(value);
      }

      public Pair get(String key) {
         return (Pair) super.get(key);
      }

      @Override
      public final Object get(Object key) {
         // A non-String key reads as absent without a lookup.
         if (!(key instanceof String)) {
            return null;
         }
         return this.get((String) key);
      }

      public Set getKeys() {
         return super.keySet();
      }

      public Pair getOrDefault(String key, Pair defaultValue) {
         return (Pair) super.getOrDefault(key, defaultValue);
      }

      @Override
      public final Object getOrDefault(Object key, Object defaultValue) {
         // A non-String key returns the default as given; for a String key the default is cast to
         // Pair before the lookup.
         if (!(key instanceof String)) {
            return defaultValue;
         }
         return this.getOrDefault((String) key, (Pair) defaultValue);
      }

      public int getSize() {
         return super.size();
      }

      public Collection getValues() {
         return super.values();
      }

      @Override
      public final Set keySet() {
         return this.getKeys();
      }

      public Pair remove(String key) {
         return (Pair) super.remove(key);
      }

      @Override
      public final Object remove(Object key) {
         if (!(key instanceof String)) {
            return null;
         }
         return this.remove((String) key);
      }

      public boolean remove(String key, Pair value) {
         return super.remove(key, value);
      }

      @Override
      public final boolean remove(Object key, Object value) {
         if (!(key instanceof String)) {
            return false;
         }
         if (!(value instanceof Pair)) {
            return false;
         }
         return this.remove((String) key, (Pair) value);
      }

      /**
       * LinkedHashMap calls this after each insertion. When a put brings the size to 201, the
       * eldest entry is removed, so the size settles at 200. With the default constructor the
       * order is insertion order, so reading an entry does not protect it from eviction.
       */
      @Override
      public boolean removeEldestEntry(Map.Entry eldest) {
         boolean evict;
         if (this.size() > 200) {
            evict = true;
         } else {
            evict = false;
         }

         return evict;
      }

      @Override
      public final int size() {
         return this.getSize();
      }

      @Override
      public final Collection values() {
         return this.getValues();
      }
   }
