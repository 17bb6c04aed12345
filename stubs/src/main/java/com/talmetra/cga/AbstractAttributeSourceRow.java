// Stands in for the host application's attribute source row; not part of the plug-in.
package com.talmetra.cga;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.lib3d2.C3DBoundingBox;

/**
 * One attribute of an object, stored in the model's attribute map under its full key
 * ("/ce/street/streetWidth"). Its source ("key.src") says where the value comes from: the user
 * value under the full key, the object attribute under the short name, a layer's function code,
 * or else (no source, or nothing found) the row default.
 */
public abstract class AbstractAttributeSourceRow implements IAttributeSourceRow, IDefaultValueProvider {
    private final String name;
    private final String nameWithPrefix;
    private final CGABackendInfo.Type type;

    protected AbstractAttributeSourceRow(String name, String nameWithPrefix, CGABackendInfo.Type type) {
        this.name = name;
        this.nameWithPrefix = nameWithPrefix;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNameWithPrefix() {
        return nameWithPrefix;
    }

    public CGABackendInfo.Type getType() {
        return type;
    }

    /** The value shown when nothing resolves; subclasses give the row default. */
    public Object getMissingValue() {
        return null;
    }

    public Object getDefaultValue(IAttributeSourceProvider object) {
        return getMissingValue();
    }

    public Object getValue(IAttributeSourceProvider object, CEObjectAttributeMap map, Collection<? extends CELayer> layers) {
        return getValueGlobal(object, map, layers);
    }

    public Object getValueGlobal(IAttributeSourceProvider object, CEObjectAttributeMap map, Collection<? extends CELayer> layers) {
        return resolve(object, map, layers, name, nameWithPrefix, type, this);
    }

    public Object getValue(IAttributeSourceProvider object) {
        CEModel model = ((ICEModelProvider) object).getModel();
        return getValueGlobal(object, model.getAttributeMap(), model.getLayers());
    }

    /** Writes a user value for the object and marks its source as user; null goes back to the default. */
    public void setValue(IAttributeSourceProvider object, Object value) {
        CEObjectAttributeMap map = ((ICEModelProvider) object).getModel().getAttributeMap();
        CEModelUtilities.setAttributeSourceNoUpdate(object, nameWithPrefix, value == null ? null : CEObjectAttributeMap.USER_UUID, map);
        if (value == null) map.remove(object, nameWithPrefix);
        else if (value instanceof Number n) map.put(object, nameWithPrefix, n.doubleValue());
        else if (value instanceof Boolean b) map.put(object, nameWithPrefix, b.booleanValue());
        else map.put(object, nameWithPrefix, value.toString());
    }

    public boolean allValuesAreEqualTo(IAttributeSourceProvider[] objects, Object value) {
        for (IAttributeSourceProvider o : objects) {
            if (!valueEquals(getValue(o), value)) return false;
        }
        return true;
    }

    public String formatValue(Object value) {
        if (value instanceof Double d && d == Math.rint(d) && !Double.isInfinite(d)) return Long.toString(d.longValue());
        return value == null ? "" : value.toString();
    }

    /** Keeps the objects this row applies to; all of them by default. */
    public IAttributeSourceProvider[] filterInput(IAttributeSourceProvider[] input) {
        return input;
    }

    public static Object getValue(IAttributeSourceProvider object, CEModel model, String name, String nameWithPrefix,
            CGABackendInfo.Type type, IDefaultValueProvider defaults) {
        return resolve(object, model.getAttributeMap(), model.getLayers(), name, nameWithPrefix, type, defaults);
    }

    /** The object's own attribute under the short name, if it has the row's type; else null. */
    public static Object getObjectAttribute(CEObjectAttributeMap map, IAttributeObject object, String name, CGABackendInfo.Type type) {
        return typed(map.get(object, name), type);
    }

    private static Object resolve(IAttributeSourceProvider object, CEObjectAttributeMap map, Collection<? extends CELayer> layers,
            String name, String nameWithPrefix, CGABackendInfo.Type type, IDefaultValueProvider defaults) {
        UUID src = CEModelUtilities.getAttributeSource(object, nameWithPrefix, map);
        Object v = null;
        if (CEObjectAttributeMap.isUser(src)) {
            v = typed(map.get(object, nameWithPrefix), type);
        } else if (CEObjectAttributeMap.OBJECT_UUID.equals(src)) {
            v = getObjectAttribute(map, object, name, type);
        } else if (src != null && layers != null) {
            for (CELayer layer : layers) {
                if (src.equals(layer.getUUID())) {
                    v = layerValue(layer, object, name, type);
                    break;
                }
            }
        }
        // no source, a rule source (no rule engine here) or no value found: the default
        return v != null ? v : defaults.getDefaultValue(object);
    }

    private static Object layerValue(CELayer layer, IAttributeObject object, String name, CGABackendInfo.Type type) {
        CEAttribute f = layer.getFunctionAttribute();
        if (f == null || type == null) return null;
        float x = 0, z = 0;
        C3DBoundingBox bb = object instanceof IDerivableSource s ? s.getBoundingBox()
                : object instanceof IDerivable d ? d.getBoundingBox() : null;
        if (bb != null && bb.isValid()) {
            float[] c = bb.getCenter().c;
            x = c[0];
            z = c[2];
        }
        Object v = f.getAttribute(name, x, z, object);
        switch (type) {
            case FLOAT: return v instanceof Double ? v : null;
            case BOOL: return v instanceof Boolean ? v : null;
            default: return v instanceof String ? v : null;
        }
    }

    private static Object typed(Object v, CGABackendInfo.Type type) {
        if (v == null || type == null) return v;
        switch (type) {
            case FLOAT: return v instanceof Number n ? (Object) n.doubleValue() : v instanceof double[] ? v : null;
            case BOOL: return v instanceof Boolean || v instanceof boolean[] ? v : null;
            default: return v instanceof String || v instanceof String[] ? v : null;
        }
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return Objects.equals(a, b);
    }
}
