package com.talmetra.cestreet;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;

/**
 * Defines cached, per-object attribute access by key: typed and raw reads, type and array queries,
 * put to store a value, and clear to drop everything cached.
 */
public interface IFrozenAttributes {
   public float getFloatVal(String key, IAttributeSourceProvider object);

   public String getStringVal(String attribute, IAttributeSourceProvider provider);

   public boolean getBooleanVal(String attribute, IAttributeSourceProvider provider);

   public Object get(String key, IAttributeSourceProvider object);

   public CGABackendInfo.SimpleType getType(String key, IAttributeSourceProvider object);

   public boolean isArray(String key, IAttributeSourceProvider object);

   public Object put(String key, Object val, IAttributeSourceProvider object);

   public void clear();
}
