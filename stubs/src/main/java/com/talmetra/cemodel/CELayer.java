// Stands in for the host application's scene layer; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;

/**
 * A layer of a model. The base keeps a plain list of objects; graph layers keep their own. The
 * layer's function attribute holds its CGA function code (empty for a new layer).
 */
public abstract class CELayer implements ICEModelProvider, ITypeLabelProvider {
    /** Which scene objects of a layer a caller wants. */
    public interface IScene3DObjectFilter {
        boolean visibleOnly();

        boolean graph();

        boolean model();

        boolean shape();
    }

    /** visibleOnly as given; graph objects, models and shapes all when all is true. */
    public static class DefaultScene3DObjectFilter implements IScene3DObjectFilter {
        private final boolean visibleOnly, all;

        public DefaultScene3DObjectFilter(boolean visibleOnly, boolean all) {
            this.visibleOnly = visibleOnly;
            this.all = all;
        }

        @Override
        public boolean visibleOnly() {
            return visibleOnly;
        }

        @Override
        public boolean graph() {
            return all;
        }

        @Override
        public boolean model() {
            return all;
        }

        @Override
        public boolean shape() {
            return all;
        }
    }

    public static final IScene3DObjectFilter ALL = new DefaultScene3DObjectFilter(false, true);
    public static final IScene3DObjectFilter ALL_VISIBLE = new DefaultScene3DObjectFilter(true, true);

    /** A node of the scene tree below a layer (such as a graph layer's network or blocks). */
    public interface ISublayerWorkbenchAdapter {
        Object getParent(Object object);

        String getLabel(Object object);

        ImageDescriptor getImageDescriptor(Object object);

        Object[] getChildren(Object object);

        CELayer getLayer();

        int getSortCategory();

        void toggleVisibility(Object object);

        boolean isVisible();

        long getObjectID();
    }

    private CEModel model;
    private String label;
    private final UUID uuid = UUIDGen.newUUID();
    private boolean visible = true;
    private long variant;
    private CEAttribute functionAttribute = new CEAttribute(this);
    private Map<String, MutableFieldInfo> fieldInfos;
    private final List<ICELayerObject> objects = new ArrayList<>();

    protected CELayer() {
        this("Layer");
    }

    protected CELayer(String label) {
        this.label = label;
    }

    /** Read from a journal into the model the journal is loading. */
    protected CELayer(CEJournal journal) {
        this("Layer");
        model = journal == null ? null : journal.getObject(CEModel.class);
    }

    @Override
    public CEModel getModel() {
        return model;
    }

    /** Called by the model when the layer is added (model) or removed (null). */
    public void setModel(CEModel model) {
        this.model = model;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Whether the label is the layer type's default name. */
    public boolean hasStandardName() {
        return false;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the layer is shown: it is visible and in a model. */
    public boolean hasToBeDisplayed() {
        return visible && model != null;
    }

    /** Whether the layer (or a group above it) is locked against edits; the stand-in has no locking. */
    public boolean getGroupHierarchyLockState() {
        return false;
    }

    public long getVariant() {
        return variant;
    }

    public void setVariant(long variant) {
        this.variant = variant;
    }

    public CEAttribute getFunctionAttribute() {
        return functionAttribute;
    }

    public void setFunctionAttribute(CEAttribute attribute) {
        functionAttribute = attribute;
    }

    /** The @AdaptableField member of this layer with the given annotation name. */
    public MutableFieldInfo getFieldInfo(String name) {
        if (fieldInfos == null) {
            fieldInfos = new LinkedHashMap<>();
            MutableFieldInfo.collect(this, "", fieldInfos);
        }
        MutableFieldInfo fi = fieldInfos.get(name);
        if (fi == null)
            throw new IllegalArgumentException("no field " + name + " in " + getClass().getSimpleName());
        return fi;
    }

    // objects

    /** The objects of the layer; only those shown when visibleOnly. */
    public Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly) {
        return visibleOnly && !isVisible() ? new ArrayList<>() : new ArrayList<>(objects);
    }

    public Collection<ICELayerObject> getLayerObjects() {
        return new ArrayList<>(getLayerObjects(false));
    }

    /** Objects plus their children (shapes). */
    public int getLayerObjectCount() {
        int n = 0;
        for (ICELayerObject o : getLayerObjects()) {
            n++;
            if (o instanceof AbstractDerivableSource)
                n += ((AbstractDerivableSource) o).getChildren(o).length;
        }
        return n;
    }

    /** Adds objects to or removes them from the base list; graph layers keep their own collections. */
    public void modify(Collection<?> add, Collection<?> del, boolean needsParamCorrection) {
        if (del != null)
            for (Object o : del)
                if (objects.remove(o) && o instanceof ICELayerObject)
                    ((ICELayerObject) o).setLayer(null);
        if (add != null)
            for (Object o : add)
                if (o instanceof ICELayerObject && !objects.contains(o)) {
                    objects.add((ICELayerObject) o);
                    ((ICELayerObject) o).setLayer(this);
                }
    }

    public void getScene3DObjects(IScene3DObjectFilter filter, Collection<IC3DObject> distributor) {
        if (filter.visibleOnly() && !hasToBeDisplayed())
            return;
        for (ICELayerObject o : getLayerObjects(filter.visibleOnly()))
            if (o instanceof IC3DObject)
                distributor.add((IC3DObject) o);
    }

    public Collection<IC3DObject> getScene3DObjects(IScene3DObjectFilter filter) {
        List<IC3DObject> ret = new ArrayList<>();
        getScene3DObjects(filter, ret);
        return ret;
    }

    /** Objects a snapping tool can snap to. */
    public List<Object> getSnapGeometries(boolean includeInvisible) {
        return new ArrayList<>(getLayerObjects(!includeInvisible));
    }

    /** Whether an object of this layer is shown. */
    public boolean computeObjectVisibility(IDerivableSource obj) {
        return hasToBeDisplayed();
    }

    public boolean canAddElements() {
        return hasToBeDisplayed() && !getGroupHierarchyLockState();
    }

    /** Adds the objects that must be deleted together with obj. */
    public void expandForDelete(ICELayerObject obj, Set<ICELayerObject> collection) {
        collection.add(obj);
    }

    /** Copies the given objects into targetLayer and returns the copies. */
    public Collection<? extends ICELayerObject> copyObjects(Collection<? extends IAttributeObject> coll, CELayer targetLayer, boolean keepUUIDs)
            throws CETransactionException {
        throw new CETransactionException("objects of " + getTypeLabel() + " cannot be copied");
    }

    public void relocate(double dx, double dy, double dz) {
        for (ICELayerObject o : objects)
            if (o instanceof AbstractDerivableSource)
                ((AbstractDerivableSource) o).relocate(dx, dy, dz);
    }

    /** Hook for models written by older versions; the base has nothing to convert. */
    public void handleLegacyAttributes(CEModelProvider provider) {
    }

    public Object[] getChildren(Object object) {
        return getLayerObjects().toArray();
    }

    /** The scene manager of the layer's own 3D content; the base has none. */
    public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene3d) {
        return new ICEModelUI.IScene3DLayerManager() {
            private final long oid = ClassUtilities.getNewObjectID();

            @Override
            public void dispose(C3DScene scene3d) {
            }

            @Override
            public void refresh(C3DScene scene3d) {
            }

            @Override
            public long getObjectID() {
                return oid;
            }
        };
    }

    @Override
    public String getTypeLabel() {
        return "Layer";
    }

    /** Inert: the stand-in has no icons. */
    @Override
    public Image getTypeImage(ImageSize size) {
        return null;
    }

    /** Inert: the stand-in has no icons. */
    public ImageDescriptor getImageDescriptor(Object object) {
        return null;
    }

    @Override
    public float getTypeSortKey() {
        return 0;
    }

    public void dispose() {
        for (ICELayerObject o : getLayerObjects())
            if (o instanceof AbstractDerivableSource)
                ((AbstractDerivableSource) o).dispose();
    }
}
