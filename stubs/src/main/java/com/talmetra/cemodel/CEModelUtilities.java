// Stands in for the host application's model helpers; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.util.UUIDGen;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;

public class CEModelUtilities {
    /** A total order of attribute objects: by UUID, then sub-object index. */
    public static final Comparator<IAttributeObject> IATTR_OBJ_CMP = (a, b) -> {
        int c = a.getUUID().compareTo(b.getUUID());
        return c != 0 ? c : Integer.compare(a.getSubObjId(), b.getSubObjId());
    };

    /** Sorts attribute objects by IATTR_OBJ_CMP; other objects go last, by class name. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void sort(List<?> list) {
        ((List) list).sort((a, b) -> {
            boolean ia = a instanceof IAttributeObject, ib = b instanceof IAttributeObject;
            if (ia && ib)
                return IATTR_OBJ_CMP.compare((IAttributeObject) a, (IAttributeObject) b);
            if (ia != ib)
                return ia ? -1 : 1;
            return a.getClass().getName().compareTo(b.getClass().getName());
        });
    }

    // attribute sources

    /** Records where the value of key comes from (null: the default) under key + ".src". */
    public static void setAttributeSourceNoUpdate(IAttributeObject obj, String key, UUID source, CEObjectAttributeMap map) {
        if (source == null)
            map.removeNoUpdate(obj, key + ".src");
        else
            map.putNoUpdate(obj, key + ".src", UUIDGen.asBinaryString(source));
    }

    /** The source of the value of key; null for the default. */
    public static UUID getAttributeSource(IAttributeObject obj, String key, CEObjectAttributeMap map) {
        String s = map.getString(obj, key + ".src");
        return s == null ? null : CEObjectAttributeMap.canonical(UUIDGen.createUUIDfromChars(s));
    }

    // copying

    /** Copies the attributes of obj (and its sub-objects) from its model to the object uuid in model. */
    public static void copyAttributesNoUpdate(IAttributeObject obj, CEModel model, UUID uuid) {
        CEModel src = getCEModelFor(obj);
        if (src != null)
            src.getAttributeMap().copyAllSlots(obj.getUUID(), model.getAttributeMap(), uuid);
    }

    public static void copyObjectAndSubobjectAttributesNoUpdate(IAttributeObject obj, CEObjectAttributeMap src, CEObjectAttributeMap dst) {
        src.copyAllSlots(obj.getUUID(), dst, obj.getUUID());
    }

    public static void copyObjectAndSubobjectAttributesNoUpdate(Collection<?> objs, CEObjectAttributeMap src, CEObjectAttributeMap dst) {
        for (Object o : objs)
            if (o instanceof IAttributeObject)
                copyObjectAndSubobjectAttributesNoUpdate((IAttributeObject) o, src, dst);
    }

    public static void copyObjectAndSubobjectAttributesNoUpdate(IAttributeObject from, CEObjectAttributeMap src, IAttributeObject to,
            CEObjectAttributeMap dst) {
        src.copyAllSlots(from.getUUID(), dst, to.getUUID());
    }

    /** Copies the attributes of from (and its sub-objects) to to, in from's model. */
    public static void copyObjectAndSubobjectAttributesNoUpdate(IAttributeObject from, IAttributeObject to) {
        CEModel m = getCEModelFor(from);
        if (m != null)
            m.getAttributeMap().copyAllSlots(from.getUUID(), m.getAttributeMap(), to.getUUID());
    }

    /** Copies a number and its source from srcKey of src to dstKey of dst. */
    public static void copyFloatAttribute(String srcKey, IAttributeObject src, CEObjectAttributeMap srcMap, String dstKey, IAttributeObject dst,
            CEObjectAttributeMap dstMap) {
        Double v = srcMap.getFloat(src, srcKey);
        if (v == null) {
            dstMap.removeNoUpdate(dst, dstKey);
        } else {
            dstMap.putNoUpdate(dst, dstKey, v);
        }
        setAttributeSourceNoUpdate(dst, dstKey, getAttributeSource(src, srcKey, srcMap), dstMap);
    }

    /** A seed for random rule choices taken from a position. */
    public static int computeSeed(float[] position) {
        int h = 17;
        for (int i = 0; i < Math.min(3, position.length); i++)
            h = 31 * h + Float.floatToIntBits(Math.round(position[i] * 100f) / 100f);
        return h & 0x7fffffff;
    }

    // octree and visibility

    public static void addToOctreeAndVisibility(CEModel model, Collection<?> objects, boolean visible) {
        model.getC3DObjectSet().addAll(scene(objects));
        if (visible)
            VisibilityUtilities.add(model, objects);
    }

    public static void removeFromOctreeAndVisibility(CEModel model, Collection<?> objects, boolean visible) {
        model.getC3DObjectSet().removeAll(objects);
        if (visible)
            VisibilityUtilities.remove(model, objects);
    }

    private static List<org.corebounce.lib3d2.IC3DIntersectableObject> scene(Collection<?> objects) {
        List<org.corebounce.lib3d2.IC3DIntersectableObject> ret = new ArrayList<>();
        for (Object o : objects)
            if (o instanceof org.corebounce.lib3d2.IC3DIntersectableObject)
                ret.add((org.corebounce.lib3d2.IC3DIntersectableObject) o);
        return ret;
    }

    // filtering

    public static CEModel getCEModelFor(Object obj) {
        if (obj instanceof ICEModelProvider)
            return ((ICEModelProvider) obj).getModel();
        if (obj instanceof IDerivable && ((IDerivable) obj).getDerivableSource() instanceof ICEModelProvider)
            return ((ICEModelProvider) ((IDerivable) obj).getDerivableSource()).getModel();
        if (obj instanceof CELayer.ISublayerWorkbenchAdapter)
            return ((CELayer.ISublayerWorkbenchAdapter) obj).getLayer().getModel();
        return CEModelProvider.getDefault().getCurrentModel();
    }

    /** The objects meant by a selection: layers and sub-layers stand for their objects, shapes for their sources. */
    private static Set<Object> expand(Collection<?> objs) {
        Set<Object> ret = new LinkedHashSet<>();
        for (Object o : objs) {
            if (o instanceof CELayer)
                ret.addAll(((CELayer) o).getLayerObjects());
            else if (o instanceof CELayer.ISublayerWorkbenchAdapter)
                for (Object c : ((CELayer.ISublayerWorkbenchAdapter) o).getChildren(o))
                    ret.add(c);
            else if (o instanceof IDerivable && ((IDerivable) o).getDerivableSource() != null)
                ret.add(((IDerivable) o).getDerivableSource());
            else if (o != null)
                ret.add(o);
        }
        return ret;
    }

    /** Adds the selected objects of type cls to dst. */
    public static void filterObjects(Collection<?> objs, Class<?> cls, Collection<?> dst) {
        for (Object o : expand(objs))
            if (cls.isInstance(o))
                add(dst, o);
    }

    /** Adds the selected objects of type cls in the layer of the first one to dst; returns that layer or null. */
    public static CELayer filterObjectsOneLayer(Collection<?> objs, Class<?> cls, Collection<?> dst) {
        CELayer layer = null;
        for (Object o : expand(objs)) {
            if (!cls.isInstance(o) || !(o instanceof ICELayerObject) || ((ICELayerObject) o).getLayer() == null)
                continue;
            CELayer l = ((ICELayerObject) o).getLayer();
            if (layer == null)
                layer = l;
            if (l == layer)
                add(dst, o);
        }
        return layer;
    }

    @SuppressWarnings("unchecked")
    private static void add(Collection<?> dst, Object o) {
        ((Collection<Object>) dst).add(o);
    }

    /** The selected objects of type cls by layer; objects without a layer under the key null. */
    @SuppressWarnings("unchecked")
    public static <L extends CELayer, T> Map<L, Set<T>> filterObjectsAllLayers(Collection<?> objs, Class<T> cls) {
        Map<L, Set<T>> ret = new LinkedHashMap<>();
        for (Object o : expand(objs))
            if (cls.isInstance(o)) {
                L l = o instanceof ICELayerObject ? (L) ((ICELayerObject) o).getLayer() : null;
                ret.computeIfAbsent(l, k -> new LinkedHashSet<>()).add(cls.cast(o));
            }
        return ret;
    }

    private static boolean isShown(Object o) {
        if (!(o instanceof ICELayerObject))
            return false;
        CELayer l = ((ICELayerObject) o).getLayer();
        if (l == null || !l.hasToBeDisplayed())
            return false;
        return !(o instanceof com.esri.prt.clients.ce.IDerivableSource) || l.computeObjectVisibility((com.esri.prt.clients.ce.IDerivableSource) o);
    }

    /** Adds the selected objects of type cls that are shown to dst. */
    public static void filterObjectsVisible(Collection<?> objs, Class<?> cls, Collection<?> dst, CEModel model) {
        for (Object o : expand(objs))
            if (cls.isInstance(o) && isShown(o))
                add(dst, o);
    }

    public static void filterObjectsVisibleInSceneEditor(Collection<?> objs, Class<?> cls, Collection<?> dst, CEModel model) {
        filterObjectsVisible(objs, cls, dst, model);
    }

    /** Adds every shown object of type cls of the model to dst and returns dst. */
    public static <C extends Collection<?>> C getObjectsVisibleInSceneEditor(Class<?> cls, C dst, CEModel model) {
        for (CELayer l : model.getLayers())
            filterObjectsVisible(l.getLayerObjects(true), cls, dst, model);
        return dst;
    }
}
