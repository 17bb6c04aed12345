/*
 * Caches attribute values per object. Each provider gets its own key-to-value map, kept in a weak
 * map so the entry can go once the provider is no longer strongly reachable. On the first lookup
 * of a key, get reads it from the object attribute map or from the provider's attribute rows and
 * stores the result, with absent values stored as a sentinel. The typed getters, getType and
 * isArray all go through get. set swaps the sources without clearing what is cached.
 */
package com.talmetra.cestreet;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.WeakHashMap;

public class FrozenAttributes implements IFrozenAttributes {
   private WeakHashMap< IAttributeSourceProvider, HashMap< String, Object>> obj2attr=new WeakHashMap< IAttributeSourceProvider, HashMap< String, Object>>();
   private CEObjectAttributeMap attr;
   private Collection< ? extends CELayer> layers;
   /**
    * Sentinel that marks "looked up and absent", as distinct from a key never looked up.
    */
   static final Object NULL=new Object();

   public FrozenAttributes(CEModel model) {
      this(model.getAttributeMap(), model.getLayers());
   }

   public FrozenAttributes(CEObjectAttributeMap attr, Collection<? extends CELayer> layers) {
      set(attr, layers);
   }

   public void set(CEObjectAttributeMap attr, Collection< ? extends CELayer> layers) {
      this.attr=attr;
      this.layers=layers;
   }

   public float getFloatVal(String key, IAttributeSourceProvider object) {
      // Expects the value to be stored as a Double and narrows it to float.
      return ((Double)get(key, object)).floatValue();
   }

   public String getStringVal(String attribute, IAttributeSourceProvider provider) {
      return (String)get(attribute, provider);
   }

   public boolean getBooleanVal(String attribute, IAttributeSourceProvider provider) {
      return (Boolean)get(attribute, provider);
   }

   public Object put(String key, Object value, IAttributeSourceProvider object) {
      // Stores directly, bypassing lookup; a later get returns this value, but storing null makes
      // get look the key up again.
      return getKey2Attr(object).put(key, value);
   }

   public Object get(String key, IAttributeSourceProvider object) {
      HashMap< String, Object> key2attr=getKey2Attr(object);
      Object res=key2attr.get(key);
      boolean missing=res==null;
      if (missing) {
         // Keys outside "/ce/", or ending in ".src", come from the attribute map; other "/ce/"
         // keys come from the provider's matching row. Example: "/ce/x" reads a row, while
         // "/ce/x.src" reads the map.
         if (!key.startsWith("/ce/") || key.endsWith(".src")) res=attr.get(object, key);
         else{
            IAttributeSourceRow row=findRow(object, key);
            if (row!=null) res=row.getValue(object, attr, layers);
         }
         // cache misses too, so the lookup is done only once
         if (res==null) res=NULL;
         key2attr.put(key, res);
      }
      // The sentinel is turned back into null for callers.
      return (res==NULL ? null : res);
   }

   private HashMap< String, Object> getKey2Attr(IAttributeSourceProvider object) {
      HashMap< String, Object> key2attr=obj2attr.get(object);
      if (key2attr==null) obj2attr.put(object, key2attr=new HashMap<String, Object>());
      return key2attr;
   }

   private static IAttributeSourceRow findRow(IAttributeSourceProvider object, String key) {
      // Scans attribute list 0 and returns the first row whose prefixed name equals the key.
      for (IAttributeSourceRow row : object.getAttributeList(0).get()) if (row.getNameWithPrefix().equals(key)) return row;
      return null;
   }

   public void clear() {
      obj2attr.clear();
   }

   @Override
   public CGABackendInfo.SimpleType getType(String name, IAttributeSourceProvider object) {
      Object o=get(name, object);
      // Scalars and arrays map to the same type; a missing value or any other class gives null.
      if (o instanceof Double || o instanceof double[]) return CGABackendInfo.SimpleType.FLOAT;
      if (o instanceof Boolean || o instanceof boolean[]) return CGABackendInfo.SimpleType.BOOL;
      if (o instanceof String || o instanceof String[]) return CGABackendInfo.SimpleType.STR;
      return null;
   }

   @Override
   public boolean isArray(String name, IAttributeSourceProvider object) {
      Object o=get(name, object);
      if (o!=null&&o.getClass().isArray()) return true;
      return false;
   }
}
