/*
 * Builds the derived shapes of street blocks, segments and nodes and reports them to the model's
 * change core. The public generate walks the given sources and dispatches by type. Before the
 * connector builds a segment, its two end nodes are generated so that their transitions have
 * filled the per-segment ConnectorParams the connector then reads. Blocks are subdivided into
 * border, corner and inner polygons that become Lot, LotCorner and LotInner derivables with
 * street-width attributes. Most attribute writes skip updates and are queued in static maps that
 * commit applies and clears once at the end of each public generate call.
 */
package com.talmetra.cestreet;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEObjectAttributeMap.AttributeObjectWrapper;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.cestreet.CEStreetBlock.DirectedSegment;
import com.talmetra.cestreet.ConsistencyUtilities.Mapping;
import com.talmetra.ceshape.algos.ISubdivider;
import com.talmetra.ceshape.algos.Subdivider;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceshape.algos.SubdivisionAttributes.SubdivisionType;
import com.talmetra.ceshape.algos.SubdivisionResult;
import com.talmetra.ceshape.algos.skel.SkelSubdivider;
import com.talmetra.ceui.inspectors.ObjectAttributeInspector;
import com.talmetra.cga.Derivable;
import com.talmetra.geometry.Activator;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.ConnectorParams;
import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.FloatList;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities.C3DSimpleMaterial;
import org.corebounce.math.TexCoordUtilities;
import org.corebounce.math.TexCoordUtilities.TextureCoordinates;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;

/**
 * Creates the derivable shapes of street blocks, segments and nodes and publishes them.
 * <p>
 * One instance takes care of a collection of input sources at a time.
 */
public class DynamicShapeGenerator {
    private static final Log log = Activator.getDefault().log;
    private static final boolean DBG = false;

    /** "shape type" string attribute or null if not defined */
    public static final String AS_KEY_SHAPE_TYPE = "shapeType";

    // data
    private final DataProvider dataProvider;
    /**
     * Not read by the shown code; the inspector setters for this class are registered in the
     * static block.
     */
    private final Connector connector;
    private final CEModel model;
    /**
     * When true, node derivables whose shape type changed are queued for a sibling lookup, so
     * commit can copy attributes from a shape with the same shape type.
     */
    private final boolean setRuleFileAuto;

    // working data
    private IFrozenAttributes attr;
    /**
     * ConnectorParams per segment, keyed by identity. Node generation remaps and marks the entry
     * or exit side of each attached segment, and segment generation reuses the same object, so
     * entries persist across generate calls for the life of this instance.
     */
    private Map<CEStreetSegment, ConnectorParams> entries = new IdentityHashMap<CEStreetSegment, ConnectorParams>();
    /**
     * Scratch lists for the segment being built; each receives at most one geometry, which
     * setupDerivable asserts, and all three are cleared at the start of every segment.
     */
    private final ArrayList<C3DGeometry> tmpStreetGeometries = new ArrayList<C3DGeometry>();
    private final ArrayList<C3DGeometry> tmpLeftSidewalkGeometries = new ArrayList<C3DGeometry>();
    private final ArrayList<C3DGeometry> tmpRightSidewalkGeometries = new ArrayList<C3DGeometry>();

    static {
        // Registers inspector callbacks that make generated attributes read-only: valency on nodes
        // and their derivables, connectionStart/End on segments and theirs, sidewalkSide and
        // shapeType on both.
        ObjectAttributeInspector.addMutableSetter("valency",
                (object, row) -> {
                    // && binds tighter than ||, so this reads: a node, or a derivable whose source
                    // is a node.
                    if (object instanceof CEStreetNode || object instanceof IDerivable
                            && ((IDerivable) object).getDerivableSource() instanceof CEStreetNode) {
                        row.setMutable(false);
                    }
                });
        ObjectAttributeInspector.addMutableSetter(
                "connectionStart", (object, row) -> {
                    if (object instanceof CEStreetSegment
                            || object instanceof IDerivable
                                    && ((IDerivable) object).getDerivableSource() instanceof CEStreetSegment) {
                        row.setMutable(false);
                    }
                });
        ObjectAttributeInspector.addMutableSetter(
                "connectionEnd", (object, row) -> {
                    if (object instanceof CEStreetSegment
                            || object instanceof IDerivable
                                    && ((IDerivable) object).getDerivableSource() instanceof CEStreetSegment) {
                        row.setMutable(false);
                    }
                });
        ObjectAttributeInspector.addMutableSetter(
                "sidewalkSide", (object, row) -> {
                    if (object instanceof CEStreetSegment || object instanceof CEStreetNode
                            || object instanceof IDerivable
                                    && (((IDerivable) object).getDerivableSource() instanceof CEStreetSegment || ((IDerivable) object)
                                            .getDerivableSource() instanceof CEStreetNode)) {
                        row.setMutable(false);
                    }
                });
        ObjectAttributeInspector.addMutableSetter(
                AS_KEY_SHAPE_TYPE, (object, row) -> {
                    if (object instanceof CEStreetSegment || object instanceof CEStreetNode
                            || object instanceof IDerivable
                                    && (((IDerivable) object).getDerivableSource() instanceof CEStreetSegment || ((IDerivable) object)
                                            .getDerivableSource() instanceof CEStreetNode)) {
                        row.setMutable(false);
                    }
                });
    }

    public DynamicShapeGenerator(DataProvider dataProvider, Connector connector, CEModel model, boolean setRuleFileAuto) {
        this.dataProvider = dataProvider;
        this.connector = connector;
        this.model = model;
        this.setRuleFileAuto = setRuleFileAuto;
    }

    //
    // entry point
    //

    /**
     * Creates derivable shapes for all given sources. The nodes of generated segments are
     * processed as well.
     */
    public Map<IDerivableSource, IDerivable[]> generate(Collection<? extends IDerivableSource> sources,
            Map<IDerivableSource, IDerivable[]> currentDerivables) {
        // Identity-keyed result map; with no sources it is returned empty, and neither the
        // attribute snapshot nor commit is touched.
        Map<IDerivableSource, IDerivable[]> tmpResult = new IdentityHashMap<>();
        if (sources.isEmpty()) {
            return tmpResult;
        }
        // A fresh snapshot is taken per batch, so every source in this call reads the same
        // attribute state.
        attr = new FrozenAttributes(model);
        for (IDerivableSource src : sources) {
            try {
                // A node that is also in sources may already have been generated and published as
                // an end node of an earlier segment; it is not generated a second time here.
                if (!tmpResult.containsKey(src)) {
                    generate(src, currentDerivables, tmpResult, sources);
                }
            } catch (Throwable e) {
                String type = src instanceof ITypeLabelProvider ? ((ITypeLabelProvider) src).getTypeLabel() : "object";
                log.severe("A severe error occurred while creating shapes of " + type
                        + " \"" + src.getLabel() + "\" at "
                        + src.getOrigin().render2wc(src.getBoundingBox().getCenter()), e);
                tmpResult.put(src, EMPTY_ARR);
            }
        }
        // Runs once after all sources, even if some failed, flushing the static queues filled by
        // the per-source methods.
        commit(model.getAttributeMap(), currentDerivables);
        return tmpResult;
    }

    private void generate(IDerivableSource src, Map<IDerivableSource, IDerivable[]> currentDerivables,
            Map<IDerivableSource, IDerivable[]> tmpResult, Collection<? extends IDerivableSource> sources) {
        // Old derivables of this source, or null on first generation; sources of any other type
        // trip the assertion when assertions are on and otherwise get no result entry.
        IDerivable[] derivables = currentDerivables.get(src);
        if (src instanceof CEStreetBlock) {
            generate((CEStreetBlock) src, derivables, tmpResult);
        } else if (src instanceof CEStreetSegment) {
            generate((CEStreetSegment) src, currentDerivables, tmpResult, sources);
        } else if (src instanceof CEStreetNode) {
            generate((CEStreetNode) src, derivables, tmpResult, true);
        } else {
            assert false;
        }
    }

    //
    // segment
    //

    /** Generates the street and sidewalk shapes of a segment */
    private void generate(CEStreetSegment src, Map<IDerivableSource, IDerivable[]> currentDerivables,
            Map<IDerivableSource, IDerivable[]> tmpResult, Collection<? extends IDerivableSource> sources) {
        assert src.getLayer() != null;

        IDerivable[] derivables = currentDerivables.get(src);

        // These lists are instance fields reused for every segment, so leftovers from the previous
        // segment must be dropped first.
        tmpStreetGeometries.clear();
        tmpLeftSidewalkGeometries.clear();
        tmpRightSidewalkGeometries.clear();

        // The entry may already exist when one of this segment's nodes was generated earlier,
        // either in this batch or a previous one.
        ConnectorParams ent = entries.get(src);
        if (ent == null) {
            ent = new ConnectorParams();
            entries.put(src, ent);
        }
        // hasBeenGenerated is set only by node generation. If a node has not run yet it is
        // generated now, publishing its derivables only when that node is itself a source. The
        // order matters: node generation remaps ent's U channels and hands its entry or exit
        // params to the transition before the connector reads them below.
        if (!ent.entry.hasBeenGenerated) {
            generate(src.getNode0(), currentDerivables.get(src.getNode0()), tmpResult, sources.contains(src.getNode0()));
        }
        if (!ent.exit.hasBeenGenerated) {
            generate(src.getNode1(), currentDerivables.get(src.getNode1()), tmpResult, sources.contains(src.getNode1()));
        }

        // Mode is UVS_01 when shapes are to be created for this segment, and OFFSET_CUBIC_ONLY
        // otherwise.
        ent.set(dataProvider.getPrecision(src), dataProvider.getNumLanes(src),
                StreetUtilities.getCreateShapes(src, attr) ? ConnectorParams.StreetMode.UVS_01
                        : ConnectorParams.StreetMode.OFFSET_CUBIC_ONLY);

        ent.entry.transition = dataProvider.getTransition(src.getNode0());
        ent.exit.transition = dataProvider.getTransition(src.getNode1());

        ent.entry.connection = dataProvider.getConnection(src, src.getNode0());
        ent.exit.connection = dataProvider.getConnection(src, src.getNode1());

        // Calls remapU on all three channels with 0 and 1, after node generation has applied its
        // own remapping to them.
        ent.geom.remapU(0, 0, 1);
        ent.geom.remapU(1, 0, 1);
        ent.geom.remapU(2, 0, 1);

        // On an invalid result the segment is flagged, and both curves become a trivial center
        // cubic between the two node positions, so the segment still has curves; none of the
        // geometries are used.
        Connector.Result result = connector.create(ent);
        src.setInvalidShapes(!result.valid);
        if (!result.valid) {
            result.offsetCubic = result.centerCubic = TransitionUtilities
                    .createTrivialCenterCubic(src.getNode0().getPosition(),
                            src.getNode1().getPosition());
        }
        src.setOffsetCubic(result.offsetCubic);
        src.setCenterCubic(result.centerCubic);

        // Each non-null geometry gets the segment as its super object; a missing part leaves its
        // list empty, and setupDerivable turns that slot into the transient derivable.
        if (result.valid) {
            if (result.street != null) {
                result.street.setSuperObject(src);
                tmpStreetGeometries.add(result.street);
            }
            if (result.sidewalkLeft != null) {
                result.sidewalkLeft.setSuperObject(src);
                tmpLeftSidewalkGeometries.add(result.sidewalkLeft);
            }
            if (result.sidewalkRight != null) {
                result.sidewalkRight.setSuperObject(src);
                tmpRightSidewalkGeometries.add(result.sidewalkRight);
            }
        }

        tmpResult.put(src, createDerivables(src, tmpStreetGeometries, tmpLeftSidewalkGeometries, tmpRightSidewalkGeometries, derivables));
    }

    /**
     * For each end node, asks that node's transition for the STREET connection given this
     * segment's connection and the node's precision, and stores its attr as connectionStart or
     * connectionEnd. The sidewalk sub-objects at the given indices are labelled Left and Right; a
     * negative index skips that side.
     */
    private static void addConnectionAttrs(CEStreetSegment seg, DataProvider dataProvider, int leftIdx, int rightIdx) {
        for (CEStreetNode node : seg.getNodes()) {
            ITransition.Connection connection = dataProvider.getTransition(node)
                    .getConnection(dataProvider.getConnection(seg, node), ITransition.ConnectionType.STREET,
                            dataProvider.getPrecision(node));
            String key = node == seg.getNode0() ? "connectionStart" : "connectionEnd";
            seg.getModel().getAttributeMap().putNoUpdate(seg, key, connection.attr);
            if (leftIdx >= 0) {
                AttributeObjectWrapper wrapper = new AttributeObjectWrapper(seg.getUUID(), leftIdx);
                seg.getModel().getAttributeMap().putNoUpdate(wrapper, "sidewalkSide", "Left");
            }
            if (rightIdx >= 0) {
                AttributeObjectWrapper wrapper = new AttributeObjectWrapper(seg.getUUID(), rightIdx);
                seg.getModel().getAttributeMap().putNoUpdate(wrapper, "sidewalkSide", "Right");
            }
        }
    }

    private IDerivable[] createDerivables(CEStreetSegment src, List<C3DGeometry> street,
            List<C3DGeometry> leftSidewalk, List<C3DGeometry> rightSidewalk, IDerivable[] derivables) {
        // True only on first generation when the model does not use transient shapes; then the
        // segment's attributes are fixed with a mask of the present shapes, bit 1 street, 2 left
        // sidewalk, 4 right. Example: a street with only a right sidewalk gives 1 | 4 = 5.
        boolean created = derivables == null && !src.getModel().useTransientShapes();
        if (created) {
            int mask = (street.isEmpty() ? 0 : 1) | (leftSidewalk.isEmpty() ? 0 : 2) | (rightSidewalk.isEmpty() ? 0 : 4);
            src.fixAttributes(mask);
        }

        // Always NUM_STREET_SHAPES slots, so each shape keeps a fixed index whether or not its
        // geometry exists.
        Derivable[] ret = resize(CEStreetSegment.NUM_STREET_SHAPES, src);
        setupDerivable(ret, CEStreetSegment.ABSIDX_STREET_SHAPE, street, src, true);
        setupDerivable(ret, CEStreetSegment.ABSIDX_LEFT_SIDEWALK_SHAPE, leftSidewalk, src, false);
        setupDerivable(ret, CEStreetSegment.ABSIDX_RIGHT_SIDEWALK_SHAPE, rightSidewalk, src, false);

        // Connection and sidewalk-side attributes are written only when at least one of the three
        // shapes exists.
        if (!leftSidewalk.isEmpty() || !rightSidewalk.isEmpty() || !street.isEmpty()) {
            addConnectionAttrs(src, dataProvider, CEStreetSegment.ABSIDX_LEFT_SIDEWALK_SHAPE, CEStreetSegment.ABSIDX_RIGHT_SIDEWALK_SHAPE);
        }

        // A segment always has NUM_STREET_SHAPES slots, so after the first generation this reports
        // them as transformed; on first generation all are added.
        update(ret, derivables == null ? EMPTY_ARR : derivables, src.getLayer());

        return ret;
    }

    private static void setupDerivable(Derivable[] ret, int idx, List<C3DGeometry> geoms, CEStreetSegment src,
            boolean isStreet) {
        // An empty part gets the segment's transient derivable in place of the new Derivable from
        // resize.
        if (geoms.isEmpty()) {
            ret[idx] = src.getTransientDerivable();
        } else {
            assert geoms.size() == 1;
            C3DGeometry geom = geoms.get(0);
            Derivable der = ret[idx];
            der.setGeometry(geom);
            der.setTypeLabel((isStreet ? CEStreetShape.StreetType.Street : CEStreetShape.StreetType.Sidewalk).getLabel());

            // important for default shape start rules
            final CEObjectAttributeMap map = src.getModel().getAttributeMap();
            // Street or Sidewalk serves both as the default start rule and as the shape type
            // queued for commit.
            String startRuleDefault = isStreet ? "Street" : "Sidewalk";
            der.setTypeLabel((isStreet ? CEStreetShape.StreetType.Street : CEStreetShape.StreetType.Sidewalk).getLabel());
            // Values already present on the derivable are kept; only a missing start rule, rule
            // file, auto-derive flag or seed is filled in.
            if (!map.hasValue(SimpleType.STR, der, "/ce/rule/startRule")) {
                map.putNoUpdate(der, "/ce/rule/startRule", startRuleDefault);
            }
            if (!map.hasValue(SimpleType.STR, der, "/ce/rule/ruleFile")) {
                // transfer rule file from segment if exists
                String ruleFile = map.getString(new AttributeObjectWrapper(der.getUUID(), -1), "/ce/rule/ruleFile");
                // A missing rule file is stored as the empty string, so the value exists and this
                // branch is skipped next time.
                if (ruleFile == null)
                    ruleFile = "";
                map.putNoUpdate(der, "/ce/rule/ruleFile", ruleFile);
            }
            if (!map.hasValue(SimpleType.BOOL, der, "/ce/rule/autoDerive")) {
                // transfer auto derive from segment if exists
                Boolean autoDerive = map.getBoolean(new AttributeObjectWrapper(der.getUUID(), -1), "/ce/rule/autoDerive");
                // Auto-derive is written only when the sub-object -1 under the derivable's UUID
                // has one; otherwise it stays unset.
                if (autoDerive != null) {
                    map.putNoUpdate(der, "/ce/rule/autoDerive", autoDerive.booleanValue());
                }
            }
            if (!map.hasValue(SimpleType.FLOAT, der, "/ce/rule/randomSeed")) {
                // The seed is computed from the bounding-box center, so a shape at the same place
                // gets the same seed.
                map.putNoUpdate(der, "/ce/rule/randomSeed", CEModelUtilities.computeSeed(der.getBoundingBox().getCenter().c));
            }

            String shapeType = map.getString(der, AS_KEY_SHAPE_TYPE);
            // The shape type is queued only when it differs from the default; commit writes all
            // queued values in one pass.
            if (shapeType == null || !shapeType.equals(startRuleDefault)) {
                derivableToDefaultShape.put(der, startRuleDefault);
            }
        }
    }

    /**
     * Each slot gets a new Derivable constructed with its index and the source; earlier Derivable
     * objects are not reused.
     */
    private static Derivable[] resize(int size, IDerivableSource src) {
        Derivable[] ret = new Derivable[size];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Derivable(i, src);
        }
        return ret;
    }

    //
    // node
    //

    /**
     * Necessary data for generating node. Geometry of the node condition is partly fetched by
     * looking at the other geometries.
     */
    private void generate(CEStreetNode src, IDerivable[] derivables, Map<IDerivableSource, IDerivable[]> tmpResult,
            boolean forceGeneration) {
        assert src.getLayer() != null;

        // The node's transition turns the entry params of all attached segments into the node's
        // geometries.
        ITransition t = dataProvider.getTransition(src);
        //
        // create result
        //
        ITransition.Result r = new ITransition.Result();
        // Segments attached to this node from the layer graph; their order fixes the order of
        // transitionEntries and so of the resulting geometries.
        List<CEStreetSegment> outs = src.getLayer().getGraphContext()._getNode2Seg().get(src);
        // create in 3 passes
        // 1: gather geometry and attributes for entries
        r.transitionEntries = new ConnectorParams.EntryParams[outs.size()];
        for (int i = 0; i < outs.size(); i++) {
            CEStreetSegment out = outs.get(i);
            ConnectorParams ent = entries.get(out);
            if (ent == null) {
                ent = new ConnectorParams();
                entries.put(out, ent);
            }
            // For a segment that starts here, channels 0 and 1 are remapped with -1e-05 and -1 and
            // channel 2 with 1.00001 and 2, and the entry side is marked generated. For one that
            // ends here the mapping is mirrored and the exit side is marked, so that segment's own
            // generate will not run this node again.
            if (out.getNode0() == src) {
                ent.geom.remapU(0, -1e-05F, -1);
                ent.geom.remapU(1, -1e-05F, -1);
                ent.geom.remapU(2, 1.00001F, 2);
                ent.entry.hasBeenGenerated = true;
            } else {
                ent.geom.remapU(0, 1.00001F, 2);
                ent.geom.remapU(1, 1.00001F, 2);
                ent.geom.remapU(2, -1e-05F, -1);
                ent.exit.hasBeenGenerated = true;
            }
            // getEntry(true) selects the entry side for a segment starting at this node, and false
            // selects its exit side.
            r.transitionEntries[i] = ent.getEntry(out.getNode0() == src);
        }
        // 2: create
        t.create(StreetUtilities.getPrecision(src, attr), r);
        // 3: attach the resulting geometries to the node
        for (C3DGeometry g : r.geometries) {
            // Null entries mark slots without geometry and are left as they are; createDerivables
            // turns them into transient derivables.
            if (g != null) {
                g.setSuperObject(src);
            }
        }

        // The offset center is updated even when no derivables are published below.
        src.setOffsetCenter(t.getOffsetCenter());

        // forceGeneration is false when the node is generated only as a side effect of one of its
        // segments; then the transition still runs but no result entry is made. When shapes are
        // disabled, EMPTY_RESULT replaces the transition output.
        if (forceGeneration) {
            tmpResult.put(src, createDerivables(src, StreetUtilities.getCreateShapes(src, attr) ? r : EMPTY_RESULT, derivables));
        }
    }

    private IDerivable[] createDerivables(CEStreetNode src, ITransition.Result result, IDerivable[] derivables) {
        final CEObjectAttributeMap attributeMap = src.getModel().getAttributeMap();

        // The count follows the transition output. Old slots past it queue their sub-object
        // attributes for deletion in commit; for example, 5 old and 3 new queue sub-objects 3 and
        // 4.
        int newLength = result.geometries.size();
        if (derivables != null) {
            UUID uuid = src.getUUID();
            for (int i = newLength; i < derivables.length; i++) {
                toDelete.add(new AttributeObjectWrapper(uuid, i));
            }
            // Generated attributes are stripped from every old slot, because the new transition
            // output writes them again below.
            for (int i = 0; i < derivables.length; i++) {
                for (int j = 0; j < TransitionUtilities.GENERATED_ATTRIBS.length; j++) {
                    // remove generated attributes
                    attributeMap.removeNoUpdate(uuid, i, TransitionUtilities.GENERATED_ATTRIBS[j]); // do not submit updates, because
                                                                              // below new geometries are put
                }
            }
        }

        Derivable[] ret = resize(newLength, src);
        // Unlike segments, created also requires that the transition produced geometries.
        boolean created = derivables == null && !src.getModel().useTransientShapes() && result.hasGeometries;
        for (int i = 0; i < newLength; i++) {
            // A null geometry gives the node's transient derivable; on first creation the
            // attributes are shifted with the slot index and the new length.
            if (result.geometries.get(i) != null) {
                ret[i].setGeometry(result.geometries.get(i));
            } else {
                ret[i] = src.getTransientDerivable();
                if (created) {
                    src.shiftAttributes(i, newLength);
                }
            }
        }
        // Transient slots get no shape type, rule lookup or attributes.
        for (int i = 0; i < newLength; i++) {
            if (!ret[i].isTransient()) {
                String ruleFile = result.startRules.get(i);
                String shapeType = attributeMap.getString(ret[i], AS_KEY_SHAPE_TYPE);
                // A missing or empty shape type, or one that differs from the transition's start
                // rule for this slot, queues the start rule as the new default shape type.
                if (shapeType == null || shapeType.equals("") || !shapeType.equals(ruleFile)) {
                    derivableToDefaultShape.put(ret[i], ruleFile);
                    if (setRuleFileAuto) {
                        setRuleFileAuto(ret[i], ruleFile, src);
                    }
                }
                // Per-slot attributes from the transition are copied by their runtime type. Any
                // type other than Double, Boolean or String throws, which the outer catch logs and
                // then maps the node to an empty array.
                Map<String, Object> map = result.objAttribs.get(i);
                if (map != null) {
                    for (Map.Entry<String, Object> e : map.entrySet()) {
                        if (e.getValue() instanceof Double) {
                            attributeMap.putNoUpdate(ret[i], e.getKey(), (Double) e.getValue());
                        } else if (e.getValue() instanceof Boolean) {
                            attributeMap.putNoUpdate(ret[i], e.getKey(), (Boolean) e.getValue());
                        } else if (e.getValue() instanceof String) {
                            attributeMap.putNoUpdate(ret[i], e.getKey(), (String) e.getValue());
                        } else {
                            throw new InvalidParameterException();
                        }
                    }
                }
            }
        }
        attributeMap.putNoUpdate(src, "valency", src.getValency());
        // Recorded for commit, which reports the node's changes and lets useSiblingFallback find
        // its other derivables; unlike segments and blocks, update is not called here.
        sourceToDerivables.put(src, ret);

        return ret;
    }

    private static void setRuleFileAuto(Derivable der, String shapeType, CEStreetNode src) {
        CEObjectAttributeMap attributeMap = src.getModel().getAttributeMap();

        // The node's own sub-objects are searched first; the first with an equal shape type
        // becomes the sibling.
        IntList subObjs = attributeMap.getSubObjs(src);
        UUID uuid = src.getUUID();
        String shapeType2;
        for (int id : subObjs) {
            tmpWrapper.set(uuid, id);
            shapeType2 = attributeMap.getString(tmpWrapper, AS_KEY_SHAPE_TYPE);
            if (shapeType2 != null && shapeType2.equals(shapeType)) {
                // Copied because the static tmpWrapper is overwritten on the next lookup.
                IAttributeObject neighbor = new AttributeObjectWrapper(tmpWrapper);
                derivableToSibling.put(der, neighbor);
                return;
            }
        }

        // Falls back to a search of the surrounding street graph; a null result is stored too and
        // triggers the fallback in commit.
        derivableToSibling.put(der, findNeighbor(src, shapeType));
    }

    private static IAttributeObject findNeighbor(CEStreetNode src, String shapeType) {
        Map<CEStreetNode, List<CEStreetSegment>> node2Seg = src.getLayer().getGraphContext()._getNode2Seg();
        // Neighbor segments grouped by the rule file of their first sub-object.
        Map<String, ArrayList<DirectedSegment>> map = findAllNeighborSegmentsPerRule(src, node2Seg);
        if (map.isEmpty())
            return null;

        // from fewest segments to most segments
        ArrayList<Entry<String, ArrayList<DirectedSegment>>> list = new ArrayList<Entry<String, ArrayList<DirectedSegment>>>();
        CollectionUtilities.addAll(list, map.entrySet());
        // Sorted by group size ascending, so smaller groups are searched first; equal sizes keep
        // HashMap iteration order.
        Collections.sort(list, new Comparator<Entry<String, ArrayList<DirectedSegment>>>() {
            @Override
            public int compare(Entry<String, ArrayList<DirectedSegment>> e1, Entry<String, ArrayList<DirectedSegment>> e2) {
                return Integer.signum(e1.getValue().size() - e2.getValue().size());
            }
        });

        // The first group that yields a match decides the result.
        for (Entry<String, ArrayList<DirectedSegment>> e : list) {
            IAttributeObject r = expand(e.getValue(), node2Seg, e.getKey(), shapeType);
            if (r != null)
                return r;
        }
        return null;
    }

    private static Map<String, ArrayList<DirectedSegment>> findAllNeighborSegmentsPerRule(CEStreetNode src, Map<CEStreetNode, List<CEStreetSegment>> node2Seg) {
        CEObjectAttributeMap attributeMap = src.getModel().getAttributeMap();

        Map<String, ArrayList<DirectedSegment>> map = new HashMap<>();
        // Segments without sub-object attributes are skipped; the key is the rule file of the
        // first sub-object, or "" when it has none.
        for (CEStreetSegment nb : node2Seg.get(src)) {
            IntList subObjs = attributeMap.getSubObjs(nb);
            if (subObjs.isEmpty())
                continue;
            String key = getRuleBase(nb.getUUID(), subObjs.get(0), attributeMap);
            ArrayList<DirectedSegment> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
            }
            // The flag is true when the segment starts at src, so getNode1 later gives the far
            // end.
            list.add(new DirectedSegment(nb, src == nb.getNode0()));
        }
        return map;
    }

    private static IAttributeObject expand(ArrayList<DirectedSegment> initial, Map<CEStreetNode, List<CEStreetSegment>> node2Seg,
            String key, String shapeType) {
        // Breadth-first walk from the node outwards; new segments are appended to the passed list
        // itself, and only the first 20 entries are examined. Segments are not marked as visited,
        // so one can be added again; the cap of 20 ends the walk in any case.
        CEObjectAttributeMap attributeMap = initial.get(0).seg.getModel().getAttributeMap();

        ArrayList<DirectedSegment> list = initial;
        for (int idx = 0; idx < Math.min(list.size(), 20); idx++) {
            DirectedSegment directed = list.get(idx);

            // check the shapes of the segment itself
            for (int id : attributeMap.getSubObjs(directed.seg)) {
                tmpWrapper2.set(directed.seg.getUUID(), id);
                String shapeType2 = attributeMap.getString(tmpWrapper2, AS_KEY_SHAPE_TYPE);
                if (shapeType2 != null && shapeType2.equals(shapeType)) {
                    return new AttributeObjectWrapper(tmpWrapper2);
                }
            }

            // The end of the directed segment that lies away from where the walk arrived.
            CEStreetNode node1 = directed.getNode1();

            // check if the node has matching custom shapes
            IntList subObjs = attributeMap.getSubObjs(node1);
            // The walk passes through a node only if it has no sub-objects or its first sub-object
            // has the same rule file as the group; otherwise this branch ends here.
            if (subObjs.size() == 0 || getRuleBase(node1.getUUID(), subObjs.get(0), attributeMap).equals(key)) {
                int size = subObjs.size();
                for (int i = 0; i < size; i++) {
                    tmpWrapper2.set(node1.getUUID(), subObjs.get(i));
                    String shapeType2 = attributeMap.getString(tmpWrapper2, AS_KEY_SHAPE_TYPE);
                    if (shapeType2 != null && shapeType2.equals(shapeType)) {
                        return new AttributeObjectWrapper(tmpWrapper2);
                    }
                }

                // continue the search along the other segments of the node
                for (CEStreetSegment out : node2Seg.get(node1)) {
                    // The segment just arrived on is skipped so the walk does not turn back along
                    // it.
                    if (out == directed.seg)
                        continue;
                    // only include elements that have no rule file attributes or a matching one
                    if (attributeMap.getSubObjs(out).size() != 0 && !getRuleBase(out.getUUID(), attributeMap.getSubObjs(out).get(0), attributeMap).equals(key)) {
                        continue;
                    }
                    // Direction is taken relative to node1, so the next step continues to that
                    // segment's far end.
                    list.add(new DirectedSegment(out, out.getNode0() == node1));
                }
            }
        }
        return null;
    }

    /**
     * Static scratch wrappers shared by all instances. Each helper uses its own wrapper, so
     * getRuleBase (tmpWrapper3) can be called inside loops that hold tmpWrapper2 or tmpWrapper.
     */
    private static final AttributeObjectWrapper tmpWrapper = new AttributeObjectWrapper();
    private static final AttributeObjectWrapper tmpWrapper2 = new AttributeObjectWrapper();
    private static final AttributeObjectWrapper tmpWrapper3 = new AttributeObjectWrapper();

    /**
     * A missing rule file maps to "", so objects without one share a group key and compare equal
     * to each other.
     */
    private static final String getRuleBase(UUID uuid, int subObjId, CEObjectAttributeMap attributeMap) {
        tmpWrapper3.set(uuid, subObjId);
        String key = attributeMap.getString(tmpWrapper3, "/ce/rule/ruleFile");
        if (key == null)
            return "";
        return key;
    }

    //
    // block
    //

    private final ArrayList<C3DGeometry> tmpGeometries = new ArrayList<C3DGeometry>();
    /**
     * Block scratch: corner and inner geometries, plus the street widths that the subdivision
     * results write for the edges of border and corner polygons; all are cleared at the start of
     * each block.
     */
    private final ArrayList<C3DGeometry> tmpCorners = new ArrayList<C3DGeometry>();
    private final ArrayList<C3DGeometry> tmpInners = new ArrayList<C3DGeometry>();
    private final FloatList tmpGeomStreetWidths = new FloatList();
    private final FloatList tmpCornerStreetWidths = new FloatList();
    private final FloatList tmpStreetWidths = new FloatList();

    private void generate(CEStreetBlock src, IDerivable[] derivables, Map<IDerivableSource, IDerivable[]> tmpResult) {
        tmpGeometries.clear();
        tmpCorners.clear();
        tmpInners.clear();
        tmpGeomStreetWidths.clear();
        tmpCornerStreetWidths.clear();
        tmpStreetWidths.clear();

        assert src.getModel() != null;
        // When shapes are disabled all lists stay empty, and the block ends up with zero
        // derivables.
        if (StreetUtilities.getCreateShapes(src, attr)) {
            SubdivisionAttributes attrs = new SubdivisionAttributes();
            src.getAttributeList(0).fillSubdivisionAttributes(src, attrs);
            float[] vertices = src.getVertices();
            List<DirectedSegment> directedsegments = src.getDirectedSegments();
            // Vertices are flat xyz triples, so there is one street width per vertex, taken from
            // the segment mapped to that vertex; 12 floats give 4 widths.
            for (int i = 0; i < vertices.length / 3; i++) {
                tmpStreetWidths.add(StreetUtilities.getStreetWidth(directedsegments.get(src.transformVertexIdxToStreetNodeIdx(i)).seg, attr));
            }
            // SKELETON selects the skeleton subdivider; every other method uses the default
            // Subdivider.
            ISubdivider s = attrs.getSubdivisionMethod() == SubdivisionType.SKELETON
                    ? new SkelSubdivider(attrs)
                    : new Subdivider(attrs);

            // A null result means the block gets no shapes.
            List<SubdivisionResult> cfs = s.subdivide(vertices, tmpStreetWidths._getArray());
            if (cfs != null) {
                for (SubdivisionResult cf : cfs) {
                    // compFirstNode picks the start vertex, and idx rotates the polygon to begin
                    // there; with size 4 and index 1, idx is 1, 2, 3, 0.
                    int index = cf.compFirstNode(tmpStreetWidths._getArray());
                    int size = cf.vertices.length / 3;

                    int[] idx = new int[size];
                    for (int i = 0; i < size; i++) {
                        idx[i] = (index + i) % size;
                    }

                    // Four-vertex polygons get unit texture coordinates; all others are normalized
                    // over their own vertices.
                    TextureCoordinates uvs = size == 4 ? TexCoordUtilities.texCoordsUnitize4()
                            : TexCoordUtilities.texCoordsNormalize(cf.vertices, idx);
                    // One face holding all polygon vertices, with a simple material and the block
                    // as super object.
                    C3DGeometry geometry = new C3DGeometry(cf.vertices, idx,
                            new int[] { idx.length }, uvs.coords, uvs.indices, new C3DSimpleMaterial(null, false));
                    geometry.setSuperObject(src);
                    // Border polygons become lots; lots and corners append their per-edge street
                    // widths to separate lists, and inner polygons get none.
                    switch (cf.type) {
                        case Border:
                            tmpGeometries.add(geometry);
                            cf.writeStreetWidths(tmpStreetWidths._getArray(), index, tmpGeomStreetWidths);
                            break;
                        case Corner:
                            tmpCorners.add(geometry);
                            cf.writeStreetWidths(tmpStreetWidths._getArray(), index, tmpCornerStreetWidths);
                            break;
                        case Inner:
                            tmpInners.add(geometry);
                            break;
                    }
                }
            }
            tmpStreetWidths.clear();
        }
        // compMapping relates the new geometries to the block's old sub-objects, so attributes can
        // be reordered to follow them.
        tmpResult.put(src, createDerivables(src, ConsistencyUtilities.compMapping(src, tmpGeometries, tmpCorners, tmpInners),
                derivables, tmpGeometries, tmpCorners, tmpInners, tmpGeomStreetWidths, tmpCornerStreetWidths));
    }

    private static IDerivable[] createDerivables(CEStreetBlock src, Mapping mapping, IDerivable[] derivables,
            ArrayList<C3DGeometry> lots, ArrayList<C3DGeometry> corners, ArrayList<C3DGeometry> inners,
            FloatList tmpGeomStreetWidths, FloatList tmpCornerStreetWidths) {
        int l = lots.size();
        int c = corners.size();
        int i = inners.size();
        // Slots in order: lots, then corners, then inners. With l=3, c=2, i=1, slots 0-2 are Lot,
        // 3-4 LotCorner and 5 LotInner.
        Derivable[] ret = resize(c + l + i, src);

        for (int k = 0; k < ret.length; k++) {
            ret[k] = new Derivable(k, src);
        }

        { // fill geometry
            int k = 0;
            for (int j = 0; j < l; j++, k++) {
                ret[k].setGeometry(lots.get(j));
            }
            for (int j = 0; j < c; j++, k++) {
                ret[k].setGeometry(corners.get(j));
            }
            for (int j = 0; j < i; j++, k++) {
                ret[k].setGeometry(inners.get(j));
            }
        }

        CEObjectAttributeMap attributeMap = src.getModel().getAttributeMap();

        // remove street width attributes
        int cw = l + c;
        // Old street widths are cleared from the lot and corner slots before the attribute reorder
        // and the fresh widths written below.
        for (int k = 0; k < cw; k++) {
            StreetWidthUtils.removeStreetWidthsNoUpdate(ret[k], attributeMap); // do not submit updates, because below new geometries
                                                                  // are put
        }

        // Sub-object attributes are reordered only when a same-type mapping exists, so user
        // attributes move with the matched shape.
        if (mapping != null && mapping.closestSameType != null)
            attributeMap.reorderSubObjAttributes(src, mapping.closestSameType,
                    mapping.one2oneSameType, mapping.closestAnyType);

        int wdIdxLot = 0;
        int wdIdxCorner = 0;

        for (int k = 0; k < ret.length; k++) {
            String shapeType = k < l ? "Lot"
                    : k >= l + c ? "LotInner"
                            : "LotCorner";

            // set start rule attribute (do not submit update here, as it will be done later)
            boolean setStartRule = false;
            // An existing start rule is replaced only when it is one of the default lot names, so
            // a start rule chosen by the user is kept.
            if (attributeMap.hasValue(CGABackendInfo.SimpleType.STR, ret[k], "/ce/rule/startRule")) {
                String name = attributeMap.getString(ret[k], "/ce/rule/startRule");
                for (String n : CEStreetBlock.DEFAULT_LOT_NAMES) {
                    if (n.equals(name)) {
                        setStartRule = true;
                        break;
                    }
                }
            } else {
                setStartRule = true;
            }
            if (setStartRule) {
                attributeMap.putNoUpdate(ret[k], "/ce/rule/startRule", shapeType);
            }

            // set seed value (do not submit update here, as it will be done later)
            if (!attributeMap.hasValue(CGABackendInfo.SimpleType.FLOAT, ret[k], "/ce/rule/randomSeed")) {
                attributeMap.putNoUpdate(ret[k], "/ce/rule/randomSeed", CEModelUtilities.computeSeed(ret[k].getBoundingBox().getCenter().c));
            }

            // set street width attribute list (do not submit update here, as it will be done later)
            if (k < l) {
                wdIdxLot += addStreetWidthAttributes(ret[k], tmpGeomStreetWidths, wdIdxLot);
            } else if (k < l + c) {
                wdIdxCorner += addStreetWidthAttributes(ret[k], tmpCornerStreetWidths, wdIdxCorner);
            } else {
                wdIdxCorner += addStreetWidthAttributes(ret[k], null, wdIdxCorner);
            }

            // do not submit update here, as it will be done later
            String shapeTypeOld = attributeMap.getString(ret[k], AS_KEY_SHAPE_TYPE);
            // The shape type is queued only when it changed; commit writes it.
            if (shapeTypeOld == null || !shapeTypeOld.equals(shapeType)) {
                derivableToDefaultShape.put(ret[k], shapeType);
            }
        }

        update(ret, derivables == null ? EMPTY_ARR : derivables, src.getLayer());

        return ret;
    }

    /**
     * w is the vertex count of the first face. Widths index..index+w-1 are written to edges
     * 0..w-1, for example index 4 and w 4 use widths 4-7, and w is returned to advance the
     * caller's cursor. With a null list the widths are removed instead.
     */
    private static int addStreetWidthAttributes(Derivable der, FloatList attr, int index) {
        CEObjectAttributeMap attributeMap = der.getModel().getAttributeMap();
        int w = der.getGeometryContainer().getIndices()[0].length;
        // attributes are set without submitting updates to the model
        if (attr != null) {
            for (int k = 0; k < w; k++) {
                StreetWidthUtils.addStreetWidthNoUpdate(der, k, attr.get(index + k), attributeMap);
            }
            return w;
        }
        StreetWidthUtils.removeStreetWidthsNoUpdate(der, attributeMap);
        return w;
    }

    //
    // synchronous handling of old and generated shapes:
    // - auto transfer
    // - call change core
    // - perform updates to model
    //

    /**
     * Notifies the change core about removed, added and transformed derivables.
     */
    private static void update(IDerivable[] newShapes, IDerivable[] derivables, CEStreetLayer layer) {
        // Without a model nothing is reported.
        if (layer.getModel() == null)
            return;

        ChangeCore changeCore = layer.getModel().getChangeCore();
        // Compares old and new counts: surplus old shapes are reported PRE_DELETE, extra new ones
        // ADDED, and the shared prefix TRANSFORMED. With 5 old and 3 new, old 3-4 are PRE_DELETE
        // and new 0-2 TRANSFORMED.
        if (newShapes.length < derivables.length) {
            changeCore.changeOutsideCommit(Change.PRE_DELETE, layer,
                    Arrays.asList(Arrays.copyOfRange(derivables, newShapes.length, derivables.length)));
        }
        if (newShapes.length > derivables.length) {
            changeCore.changeOutsideCommit(Change.ADDED, layer,
                    Arrays.asList(Arrays.copyOfRange(newShapes, derivables.length, newShapes.length)));
        }
        int total = Math.min(newShapes.length, derivables.length);
        if (total > 0) {
            changeCore.changeOutsideCommit(Change.TRANSFORMED, layer,
                    Arrays.asList(Arrays.copyOfRange(newShapes, 0, total)));
        }
    }

    /**
     * Shared zero-length array, also used as the result of a source whose generation failed.
     */
    private static final Derivable[] EMPTY_ARR = new Derivable[0];
    private static final ITransition.Result EMPTY_RESULT = new ITransition.Result();

    private static void commit(CEObjectAttributeMap attributeMap, Map<IDerivableSource, IDerivable[]> currentDerivables) {
        // Sibling transfers are built in a separate map and copied in at the end, so reads from
        // attributeMap in this loop still see the values from before commit.
        if (!derivableToSibling.isEmpty()) {
            CEObjectAttributeMap newAttr = new CEObjectAttributeMap();
            for (Map.Entry<IDerivable, IAttributeObject> e : derivableToSibling.entrySet()) {
                IDerivable der = e.getKey();
                IAttributeObject neighbor = e.getValue();
                // With no neighbor found, the neighbor queued for another derivable of the same
                // source is used instead.
                if (neighbor == null) {
                    neighbor = useSiblingFallback(der, derivableToSibling);
                }
                stateChangeSetup(neighbor, attributeMap, der, newAttr);
            }
            newAttr.copyInto(attributeMap);
        }

        // Deletions queued by node generation run after the sibling transfer.
        for (IAttributeObject object : toDelete) {
            attributeMap.removeNoUpdate(object);
        }

        // Queued shape types are written last, overriding any shapeType copied from a sibling.
        for (Map.Entry<IDerivable, String> e : derivableToDefaultShape.entrySet()) {
            attributeMap.putNoUpdate(e.getKey(), DynamicShapeGenerator.AS_KEY_SHAPE_TYPE, e.getValue());
        }

        // notify about the derivables of all generated sources
        for (Map.Entry<IDerivableSource, IDerivable[]> e : sourceToDerivables.entrySet()) {
            // Node derivables are reported against that source's previous derivables; the layer is
            // taken from the source's container.
            IDerivable[] derivables = currentDerivables.get(e.getKey());
            update(e.getValue(), derivables == null ? EMPTY_ARR : derivables,
                    (CEStreetLayer) e.getKey().getContainer());
        }

        // The queues are static, so they must be emptied for the next batch, including one run by
        // another instance.
        toDelete.clear();
        sourceToDerivables.clear();
        derivableToSibling.clear();
        derivableToDefaultShape.clear();
    }

    /**
     * Static queues shared by all instances, filled during generation and drained by commit.
     */
    private static final Map<IDerivableSource, IDerivable[]> sourceToDerivables = new IdentityHashMap<>();
    private static final Map<IDerivable, IAttributeObject> derivableToSibling = new IdentityHashMap<>();
    private static final Map<IDerivable, String> derivableToDefaultShape = new IdentityHashMap<>();
    private static final Set<IAttributeObject> toDelete = new IdentityHashSet<>();

    /** Looks up the sibling object of another derivable of the same source */
    private static IAttributeObject useSiblingFallback(IDerivable der, Map<IDerivable, IAttributeObject> dupl) {
        // The derivables of the same source as recorded by node generation; the first other
        // derivable with a non-null queued neighbor supplies the result, and otherwise null is
        // returned.
        IDerivable[] siblings = sourceToDerivables.get(der.getDerivableSource());
        assert siblings != null;
        for (IDerivable x : siblings) {
            if (x == der)
                continue;
            IAttributeObject r = dupl.get(x);
            if (r != null)
                return r;
        }
        return null;
    }

    /** Set sibling and rule meta data */
    private static void stateChangeSetup(IAttributeObject neighbor, CEObjectAttributeMap attributeMap,
            IDerivable newDerivable, CEObjectAttributeMap newAttr) {
        // transfer all the attributes from one derivable to the other
        // such as rule file or other attributes from model
        if (neighbor != null) {
            // Copies every attribute of the neighbor onto the new derivable in newAttr, then
            // strips the generated attributes so the transition's own output is not overwritten.
            CEObjectAttributeMap.copy(neighbor.getUUID(), neighbor.getSubObjId(), attributeMap, newDerivable.getUUID(),
                    newDerivable.getSubObjId(), newAttr);
            for (int i = 0; i < TransitionUtilities.GENERATED_ATTRIBS.length; i++) {
                newAttr.remove(newDerivable, TransitionUtilities.GENERATED_ATTRIBS[i]);
            }
        }

        // set rule file, auto derive, seed and start rule
        String ruleFile = selfSourceSourceParentString("/ce/rule/ruleFile", neighbor, attributeMap, newDerivable, newAttr);
        // A missing rule file becomes "".
        newAttr.putNoUpdate(newDerivable, "/ce/rule/ruleFile", ruleFile == null ? "" : ruleFile);
        newAttr.putNoUpdate(newDerivable, "/ce/rule/autoDerive", selfSourceSourceParentAutoDerive("/ce/rule/autoDerive", neighbor, attributeMap, newDerivable, newAttr));
        // The source's seed is used when set; otherwise one is computed from the derivable's
        // bounding-box center.
        Double seed = attributeMap.getFloat(newDerivable.getDerivableSource(), "/ce/rule/randomSeed");
        newAttr.putNoUpdate(newDerivable, "/ce/rule/randomSeed", seed == null ? CEModelUtilities.computeSeed(newDerivable.getBoundingBox().getCenter().c) : seed);
        
        String startRule = selfSourceSourceParentString("/ce/rule/startRule", neighbor, attributeMap, newDerivable, newAttr);
        // A missing start rule, or one of the transition defaults, is replaced by the shape type
        // queued for this derivable.
        if (startRule == null || ArrayUtilities.containsEquals(TransitionUtilities.DEFAULT_START_RULES, startRule)) {
            newAttr.putNoUpdate(newDerivable, "/ce/rule/startRule", derivableToDefaultShape.get(newDerivable));
        } else {
            newAttr.putNoUpdate(newDerivable, "/ce/rule/startRule", startRule);
        }
    }

    private static String selfSourceSourceParentString(String ruleFileKey, IAttributeObject neighbor, CEObjectAttributeMap attributeMap,
            IDerivable newDerivable, CEObjectAttributeMap newAttr) {
        // Lookup order: the source's own value, then the neighbor's, then sub-object -1 under the
        // neighbor's UUID; null when none has one.
        String ruleFile = attributeMap.getString(newDerivable.getDerivableSource(), ruleFileKey);
        if (neighbor != null && ruleFile == null) {
            ruleFile = attributeMap.getString(neighbor, ruleFileKey);
            if (ruleFile == null) {
                ruleFile = attributeMap.getString(new AttributeObjectWrapper(neighbor.getUUID(), -1), ruleFileKey);
            }
        }
        return ruleFile;
    }

    private static boolean selfSourceSourceParentAutoDerive(String ruleFileKey, IAttributeObject neighbor, CEObjectAttributeMap attributeMap,
            IDerivable newDerivable, CEObjectAttributeMap newAttr) {
        // Same lookup order as for strings, with each neighbor step checked through hasValue; the
        // result defaults to false.
        Boolean autoDerive = attributeMap.getBoolean(newDerivable.getDerivableSource(), ruleFileKey);
        if (neighbor != null && autoDerive == null) {
            if (attributeMap.hasValue(SimpleType.BOOL, neighbor, ruleFileKey)) {
                autoDerive = attributeMap.getBoolean(neighbor, ruleFileKey);
            }
            if (autoDerive == null) {
                AttributeObjectWrapper w = new AttributeObjectWrapper(neighbor.getUUID(), -1);
                if (attributeMap.hasValue(SimpleType.BOOL, w, ruleFileKey)) {
                    autoDerive = attributeMap.getBoolean(w, ruleFileKey);
                }
            }
        }
        if (autoDerive == null) {
            autoDerive = false;
        }
        return autoDerive;
    }
}
