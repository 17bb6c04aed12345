// Stands in for the host application's per-object attribute store; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.IntList;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;

/** Values (Double, Boolean, String or arrays of them) keyed by object UUID, sub-object index and name. */
public class CEObjectAttributeMap {
    public static final UUID USER_UUID = new UUID(0L, 1L);
    public static final UUID OBJECT_UUID = new UUID(0L, 2L);
    public static final UUID RULE_UUID = new UUID(0L, 3L);

    private final CEModel model;
    private final Map<UUID, TreeMap<Integer, Map<String, Object>>> data = new HashMap<>();

    public CEObjectAttributeMap() {
        this(null);
    }

    public CEObjectAttributeMap(CEModel model) {
        this.model = model;
    }

    public static boolean isUser(UUID src) {
        return USER_UUID.equals(src);
    }

    public static boolean isDefault(UUID src) {
        return src == null;
    }

    public static boolean isUserOrObject(UUID src) {
        return USER_UUID.equals(src) || OBJECT_UUID.equals(src);
    }

    /** The shared constant equal to src, so that callers may compare sources by identity. */
    static UUID canonical(UUID src) {
        return USER_UUID.equals(src) ? USER_UUID : OBJECT_UUID.equals(src) ? OBJECT_UUID : RULE_UUID.equals(src) ? RULE_UUID : src;
    }

    // storage

    private Map<String, Object> slot(UUID uuid, int idx, boolean create) {
        TreeMap<Integer, Map<String, Object>> subs = data.get(uuid);
        if (subs == null) {
            if (!create)
                return null;
            data.put(uuid, subs = new TreeMap<>());
        }
        Map<String, Object> m = subs.get(idx);
        if (m == null && create)
            subs.put(idx, m = new LinkedHashMap<>());
        return m;
    }

    private void dropIfEmpty(UUID uuid, int idx) {
        TreeMap<Integer, Map<String, Object>> subs = data.get(uuid);
        if (subs == null)
            return;
        Map<String, Object> m = subs.get(idx);
        if (m != null && m.isEmpty())
            subs.remove(idx);
        if (subs.isEmpty())
            data.remove(uuid);
    }

    private void store(IAttributeObject obj, String key, Object value, boolean update) {
        slot(obj.getUUID(), obj.getSubObjId(), true).put(key, value);
        if (update)
            fireChanged(obj);
    }

    private void fireChanged(Object obj) {
        if (model == null)
            return;
        Object container = obj instanceof ICELayerObject ? ((ICELayerObject) obj).getLayer() : null;
        model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, container, obj);
    }

    public Object get(IAttributeObject obj, String key) {
        return get(obj.getUUID(), obj.getSubObjId(), key);
    }

    public Object get(UUID uuid, int idx, String key) {
        Map<String, Object> m = slot(uuid, idx, false);
        return m == null ? null : m.get(key);
    }

    // writers

    public void put(IAttributeObject obj, String key, String value) {
        store(obj, key, value, true);
    }

    public void put(IAttributeObject obj, String key, double value) {
        store(obj, key, value, true);
    }

    public void put(IAttributeObject obj, String key, boolean value) {
        store(obj, key, value, true);
    }

    public void putNoUpdate(IAttributeObject obj, String key, String value) {
        store(obj, key, value, false);
    }

    public void putNoUpdate(IAttributeObject obj, String key, double value) {
        store(obj, key, value, false);
    }

    public void putNoUpdate(IAttributeObject obj, String key, boolean value) {
        store(obj, key, value, false);
    }

    public void addStringAttributeArray(IAttributeObject obj, String key, String[] values) {
        store(obj, key, values.clone(), true);
    }

    public void addFloatAttributeArray(IAttributeObject obj, String key, double[] values) {
        store(obj, key, values.clone(), true);
    }

    public void addBooleanAttributeArray(IAttributeObject obj, String key, boolean[] values) {
        store(obj, key, values.clone(), true);
    }

    public void remove(IAttributeObject obj, String key) {
        if (removeNoUpdate(obj, key))
            fireChanged(obj);
    }

    /** Removes all attributes of the object (this one UUID and sub-object index). */
    public void removeNoUpdate(IAttributeObject obj) {
        TreeMap<Integer, Map<String, Object>> subs = data.get(obj.getUUID());
        if (subs != null) {
            subs.remove(obj.getSubObjId());
            if (subs.isEmpty())
                data.remove(obj.getUUID());
        }
    }

    public boolean removeNoUpdate(IAttributeObject obj, String key) {
        return removeNoUpdate(obj.getUUID(), obj.getSubObjId(), key);
    }

    public boolean removeNoUpdate(UUID uuid, int idx, String key) {
        Map<String, Object> m = slot(uuid, idx, false);
        if (m == null || !m.containsKey(key))
            return false;
        m.remove(key);
        dropIfEmpty(uuid, idx);
        return true;
    }

    /** Removes every attribute of the objects, including those of their sub-objects. */
    public void removeAll(Collection<?> objects) {
        for (Object o : objects) {
            if (o instanceof IAttributeObject) {
                data.remove(((IAttributeObject) o).getUUID());
                fireChanged(o);
            }
        }
    }

    // readers

    public String getString(IAttributeObject obj, String key) {
        Object v = get(obj, key);
        return v instanceof String ? (String) v : null;
    }

    public Double getFloat(IAttributeObject obj, String key) {
        Object v = get(obj, key);
        return v instanceof Double ? (Double) v : null;
    }

    public Boolean getBoolean(IAttributeObject obj, String key) {
        Object v = get(obj, key);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public String getStringVal(IAttributeObject obj, String key) {
        return getString(obj, key);
    }

    /** The stored number, 0 when there is none. */
    public double getFloatVal(IAttributeObject obj, String key) {
        Double d = getFloat(obj, key);
        return d == null ? 0 : d;
    }

    public boolean getBooleanVal(IAttributeObject obj, String key) {
        Boolean b = getBoolean(obj, key);
        return b != null && b;
    }

    public boolean hasValue(SimpleType type, IAttributeObject obj, String key) {
        Object v = get(obj, key);
        if (v == null)
            return false;
        switch (type) {
        case FLOAT:
            return v instanceof Double || v instanceof double[];
        case BOOL:
            return v instanceof Boolean || v instanceof boolean[];
        case STR:
            return v instanceof String || v instanceof String[];
        default:
            return false;
        }
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    /** Adds the names stored for (uuid, idx) to names. */
    public void getNames(UUID uuid, int idx, Set<String> names) {
        Map<String, Object> m = slot(uuid, idx, false);
        if (m != null)
            names.addAll(m.keySet());
    }

    /** The indices (0 and up) of the sub-objects of obj that hold attributes. */
    public IntList getSubObjs(IAttributeObject obj) {
        IntList ret = new IntList();
        TreeMap<Integer, Map<String, Object>> subs = data.get(obj.getUUID());
        if (subs != null) {
            for (int i : subs.tailMap(0).keySet())
                ret.add(i);
        }
        return ret;
    }

    // moving and copying

    /** Moves all attributes of (srcUUID, srcIdx) to (dstUUID, dstIdx), replacing what was there. */
    public void moveAttributes(UUID srcUUID, int srcIdx, UUID dstUUID, int dstIdx) {
        TreeMap<Integer, Map<String, Object>> subs = data.get(srcUUID);
        Map<String, Object> m = subs == null ? null : subs.remove(srcIdx);
        if (subs != null && subs.isEmpty())
            data.remove(srcUUID);
        TreeMap<Integer, Map<String, Object>> dst = data.get(dstUUID);
        if (m == null || m.isEmpty()) {
            if (dst != null) {
                dst.remove(dstIdx);
                if (dst.isEmpty())
                    data.remove(dstUUID);
            }
            return;
        }
        if (dst == null)
            data.put(dstUUID, dst = new TreeMap<>());
        dst.put(dstIdx, m);
    }

    /**
     * Sub-object i takes the attributes of old sub-object one2one[i]; when that is -1, a copy of those of
     * closestSameType[i], else of closestAnyType[i]; otherwise it has none.
     */
    public void reorderSubObjAttributes(IAttributeObject src, int[] closestSameType, int[] one2one, int[] closestAnyType) {
        TreeMap<Integer, Map<String, Object>> subs = data.get(src.getUUID());
        if (subs == null)
            return;
        Map<Integer, Map<String, Object>> old = new HashMap<>(subs.tailMap(0));
        subs.tailMap(0).clear();
        for (int i = 0; i < closestSameType.length; i++) {
            Map<String, Object> m = null;
            if (one2one != null && one2one[i] >= 0)
                m = old.get(one2one[i]);
            else if (closestSameType[i] >= 0)
                m = old.get(closestSameType[i]);
            else if (closestAnyType != null && closestAnyType[i] >= 0)
                m = old.get(closestAnyType[i]);
            if (m != null)
                subs.put(i, new LinkedHashMap<>(m));
        }
        if (subs.isEmpty())
            data.remove(src.getUUID());
    }

    /** Copies the attributes of (src, -1) to (dst, -1) within this map. */
    public void copy(UUID src, UUID dst) {
        copy(src, -1, this, dst, -1, this);
    }

    public static void copy(UUID src, CEObjectAttributeMap srcMap, UUID dst, CEObjectAttributeMap dstMap) {
        srcMap.copyAllSlots(src, dstMap, dst);
    }

    /** Adds the attributes of (src, srcIdx) in srcMap to (dst, dstIdx) in dstMap. */
    public static void copy(UUID src, int srcIdx, CEObjectAttributeMap srcMap, UUID dst, int dstIdx, CEObjectAttributeMap dstMap) {
        Map<String, Object> m = srcMap.slot(src, srcIdx, false);
        if (m == null || m.isEmpty())
            return;
        Map<String, Object> copy = new LinkedHashMap<>(m);
        dstMap.slot(dst, dstIdx, true).putAll(copy);
    }

    /** Copies the attributes of the object src and of all its sub-objects to dst in dstMap. */
    void copyAllSlots(UUID src, CEObjectAttributeMap dstMap, UUID dst) {
        TreeMap<Integer, Map<String, Object>> subs = data.get(src);
        if (subs == null)
            return;
        for (Map.Entry<Integer, Map<String, Object>> s : new ArrayList<>(subs.entrySet()))
            dstMap.slot(dst, s.getKey(), true).putAll(s.getValue());
    }

    /** Stores an array value without reporting a change. */
    void putArrayNoUpdate(IAttributeObject obj, String key, Object array) {
        store(obj, key, array, false);
    }

    /** Copies every entry of this map into dst. */
    public void copyInto(CEObjectAttributeMap dst) {
        for (Map.Entry<UUID, TreeMap<Integer, Map<String, Object>>> e : data.entrySet())
            for (Map.Entry<Integer, Map<String, Object>> s : e.getValue().entrySet())
                dst.slot(e.getKey(), s.getKey(), true).putAll(s.getValue());
    }

    /** Removes from dst every key that this map holds. */
    public void removeFrom(CEObjectAttributeMap dst) {
        for (Map.Entry<UUID, TreeMap<Integer, Map<String, Object>>> e : data.entrySet())
            for (Map.Entry<Integer, Map<String, Object>> s : e.getValue().entrySet())
                for (String key : s.getValue().keySet())
                    dst.removeNoUpdate(e.getKey(), s.getKey(), key);
    }

    /** Addresses the attributes of one (UUID, sub-object index) pair. */
    public static class AttributeObjectWrapper implements IAttributeObject {
        private UUID uuid;
        private int idx;

        public AttributeObjectWrapper() {
            this(null, -1);
        }

        public AttributeObjectWrapper(UUID uuid, int idx) {
            this.uuid = uuid;
            this.idx = idx;
        }

        public AttributeObjectWrapper(AttributeObjectWrapper w) {
            this(w.uuid, w.idx);
        }

        public void set(UUID uuid, int idx) {
            this.uuid = uuid;
            this.idx = idx;
        }

        @Override
        public UUID getUUID() {
            return uuid;
        }

        @Override
        public int getSubObjId() {
            return idx;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AttributeObjectWrapper && Objects.equals(uuid, ((AttributeObjectWrapper) o).uuid)
                    && idx == ((AttributeObjectWrapper) o).idx;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(uuid) * 31 + idx;
        }
    }
}
