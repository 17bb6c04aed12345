/*
 * Exposes street-graph operations to scripts as annotated static methods. There are three kinds:
 * type predicates, thin wrappers that pass a set of graph objects and optional settings to
 * ScriptInterface.runAlgo together with a command class and an attributes class, and methods that
 * edit nodes, segments and curve handles directly. Several methods take the model from
 * CEModelProvider and return early when no model is open; the node editors use the model of the
 * object passed in instead. Coordinates from scripts are world coordinates and are converted with
 * the model origin's wc2render calls before any node is made. Curve handles are stored relative to
 * the segment's 2D node distance, so the getter and setter scale in opposite directions.
 */
package com.talmetra.cestreet;

import static com.talmetra.cga.ScriptInterfaceCGA.expandToList;
import static com.talmetra.cga.ScriptInterfaceCGA.expandToSet;

import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.algos.ComputeEdgeAttributesAttributes;
import com.talmetra.cestreet.algos.CurveStraightGraphAttributes;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.algos.StreetCreatorAttributes;
import com.talmetra.cestreet.algos.StreetHeightFixerAttributes;
import com.talmetra.cestreet.algos.StreetIntegrationAttributes;
import com.talmetra.cestreet.algos.StreetWidthFixerAttributes;
import com.talmetra.cestreet.command.AlignGraphCommand;
import com.talmetra.cestreet.command.CleanupGraphCommand;
import com.talmetra.cestreet.command.ComputeEdgeAttributesCommand;
import com.talmetra.cestreet.command.ComputeFirstStreetEdgesCommand;
import com.talmetra.cestreet.command.ConvertToStaticShapesCommand;
import com.talmetra.cestreet.command.CurveStraightGraphCommand;
import com.talmetra.cestreet.command.GrowStreetsCommand;
import com.talmetra.cestreet.command.ReevaluateShapeAttributesCommand;
import com.talmetra.cestreet.command.ReverseDirectionCommand;
import com.talmetra.cestreet.command.StreetHeightFixerCommand;
import com.talmetra.cestreet.command.StreetIntegrationCommand;
import com.talmetra.cestreet.command.StreetWidthFixerCommand;
import com.talmetra.ceui.ScriptInterface;
import com.talmetra.ceui.ScriptInterfaceTransforms;
import com.talmetra.ceui.algos.CurveAutoSmoothAttributes;
import com.talmetra.ceui.algos.GraphAlignAttributes;
import com.talmetra.ceui.commands.SetCurveCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Holds no state; every member is static. Some script names differ from the Java method names,
 * such as isBlock, fitStreetWidths, simplifyGraph and generateBridges.
 */
public class ScriptInterfaceStreets {

    @ScriptMethod(name = "isGraphSegment",
            description = "Predicate that tests if the given object is a graph segment.",
            returnDescription = "True if the object is a graph segment or false otherwise.",
            isThreadSave = true)
    public static boolean isGraphSegment(
            @ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
        // A null argument yields false, because instanceof is false for null; the same holds for
        // the other two predicates.
        return (object instanceof CEStreetSegment);
    }

    @ScriptMethod(name = "isGraphNode",
            description = "Predicate that tests if the given object is a graph node.",
            returnDescription = "True if the object is a graph node or false otherwise.",
            isThreadSave = true)
    public static boolean isGraphNode(
            @ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
        return (object instanceof CEStreetNode);
    }

    /**
     * Registered for scripts as isBlock, although the Java method is named isStreetBlock.
     */
    @ScriptMethod(name = "isBlock",
            description = "Predicate that tests if the given object is a block.",
            returnDescription = "True if the object is a block or false otherwise.",
            isThreadSave = true)
    public static boolean isStreetBlock(
            @ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
        return (object instanceof CEStreetBlock);
    }

    @ScriptMethod(
            name = "growStreets",
            description = "Creates street network starting from an initial set of graph objects.")
    public static void growStreets(@ScriptArgument(name = "graph", description = "The initial set of street graph objects to grow from.") Object graph,
                                   @ScriptArgument(name = "settings", description = "The street grow settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        // The settings object, or null when omitted, is passed on unchanged with the command and
        // attributes classes; the other runAlgo wrappers below follow the same pattern.
        ScriptInterface.runAlgo(GrowStreetsCommand.class, StreetCreatorAttributes.class, graph, settings);
    }

    @ScriptMethod(
            name = "cleanupGraph",
            description = "Cleanup graph networks (intersect segments and merge nodes).")
    public static void cleanupGraph(
            @ScriptArgument(name = "graph", description = "The initial set of street graph objects to clean.") Object graph,
            @ScriptArgument(name = "settings", description = "The cleanup settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        ScriptInterface.runAlgo(CleanupGraphCommand.class, GraphCleanupAttributes.class, graph, settings);
    }

    @ScriptMethod(
            name = "alignGraph",
            description = "Align graph network.")
    public static void alignGraph(
            @ScriptArgument(name = "graph", description = "The set of graph objects to align.") Object graph,
            @ScriptArgument(name = "settings", description = "The align settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        ScriptInterface.runAlgo(AlignGraphCommand.class, GraphAlignAttributes.class, graph, settings);
    }

    @ScriptMethod(
            name = "createGraphSegments",
            description = "Create connected graph segments.",
            returnDescription = "The list of created graph segments.")
    public static Collection<CEStreetSegment> createGraphSegments(
            @ScriptArgument(name = "layer", description = "The graph layer to add the segments to, or 'None' in order to create a new layer.") Object layerObject,
            @ScriptArgument(name = "vertices", description = "An array of (unstructured) floating point values.") double[] vertices) {
        // Without an open model nothing is created and null is returned.
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null)
            return null;

        try {
            // Relocation is blocked for the whole build and re-enabled in the finally block, so
            // the early return for a wrong layer type or an exception still restores it.
            model.preventRelocate();

            CEStreetLayer layer = null;

            // A null layer argument creates a new street layer and adds it to the model before any
            // node exists. Any other object that is not a street layer ends the call with null,
            // and no nodes are created.
            if (layerObject == null) {
                layer = new CEStreetLayer();
                model.addLayer(layer);
            } else if (layerObject instanceof CEStreetLayer)
                layer = (CEStreetLayer) layerObject;
            else
                return null;

            // The whole flat world-coordinate array is converted in one call and then read in
            // triples of x, y, z.
            float[] vperLocal = model.getOrigin().wc2render(vertices);

            // Create nodes
            ArrayList<CEStreetNode> nodes = new ArrayList<CEStreetNode>(vertices.length / 3);
            // Expects the vertex count to be a multiple of three; for example, nine values give
            // three nodes at indices 0, 3 and 6.
            for (int i = 0; i < vertices.length; i += 3) {
                CEStreetNode node = GraphOperations.createNode(model, new float[] { vperLocal[i + 0], vperLocal[i + 1],
                        vperLocal[i + 2] }, "Node");
                nodes.add(node);
            }

            // Create segments
            ArrayList<CEStreetSegment> segments = new ArrayList<CEStreetSegment>(Math.max(0, nodes.size() - 1));
            // Consecutive nodes are chained, so n nodes give n - 1 segments, each labelled as a
            // MAJOR road. For example, nine values give three nodes and two segments. With zero or
            // one node the loop does not run and the list stays empty; Math.max above keeps the
            // initial capacity from going negative.
            for (int i = 0; i < nodes.size() - 1; i++) {
                CEStreetSegment segment = GraphOperations.createSegmentAndAddRoadType(model, nodes.get(i),
                        nodes.get(i + 1), CEStreetSegment.RoadType.MAJOR.getLabel());
                segments.add(segment);
            }

            // Add to layer
            layer.modify(segments, null, false);
            // Only the segments are returned; the nodes they connect are reached through the
            // segments.
            return segments;
        } finally {
            model.allowRelocate(true);
        }
    }

    @ScriptMethod(
            name = "convertToStaticShapes",
            description = "Creates a static shape from the selected dynamic shapes.",
            returnDescription = "The created mesh layer." )
    public static CELayer convertToStaticShapes(
            @ScriptArgument(name="objects",description = "A collection of dynamic shapes or graph layers to convert to static shapes.") Object objects
    ) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model==null) return null;
        // expandToSet collapses duplicates before the objects are handed over as an array,
        // together with the localized operation name.
        return ConvertToStaticShapesCommand.convertToStaticShapes(model, expandToSet(objects).toArray(), I18N.CONVERT_TO_STATIC_SHAPES.value() );
    }

    @ScriptMethod(
            name = "setCurveSmooth",
            description = "Set curve to smooth state.")
    public static void setCurveSmooth(
            @ScriptArgument(name = "objects", description = "A collection of graph nodes and/or edges.") Object objects) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null)
            return;

        // The expanded objects are handed over as an array; filtering nodes and edges is left to
        // the command. setCurveStraight below does the same.
        SetCurveCommand.SetCurveSmoothCommand.execute(model, expandToSet(objects).toArray());
    }

    @ScriptMethod(
            name = "setCurveStraight",
            description = "Set curve to straight state.")
    public static void setCurveStraight(
            @ScriptArgument(name = "objects", description = "A collection of graph nodes and/or edges.") Object objects) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null)
            return;

        SetCurveCommand.SetCurveStraightCommand.execute(model, expandToSet(objects).toArray());
    }

    @ScriptMethod(
            name = "curveAutoSmooth",
            description = "Runs the curves auto smooth tool.")
    public static void curveAutoSmooth(
            @ScriptArgument(name = "objects", description = "A collection of graph nodes and/or edges") Object objects,
            @ScriptArgument(name = "settings", description = "The curves auto smooth settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        ScriptInterface.runAlgo(SetCurveCommand.CurveAutoSmoothCommand.class, CurveAutoSmoothAttributes.class, objects, settings);
    }

    @ScriptMethod(
            name = "computeFirstStreetEdges",
            description = "Sets the first edge and street edges of a set of shapes from nearby roads.")
    public static void computeFirstStreetEdges(
            @ScriptArgument(name = "shapes", description = "The set of shapes to find first and street edges for, and the streets edges to fit to.") Object shapes) throws ExecutionException {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null)
            return;

        // The one expanded set is the only input, so it must hold both the shapes to update and
        // the street edges they are fitted to.
        Set<?> master = expandToSet(shapes);
        ComputeFirstStreetEdgesCommand.ComputeFirstStreetEdges operation = new ComputeFirstStreetEdgesCommand.ComputeFirstStreetEdges(model, master);
        // Runs the operation immediately in commit mode against the current model.
        operation.perform(OperationManager.OP.COMMIT, model);
    }

    @ScriptMethod(
            name = "computeEdgeAttributes",
            description = "Compute edge attributes for a set of shapes from nearby (visible) shapes or streets.")
    public static void computeEdgeAttributes(
            @ScriptArgument(name = "shapes", description = "A collection of shapes to compute the edge attributes for.") Object shapes,
            @ScriptArgument(name = "settings", description = "The compute edge attributes settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        ScriptInterface.runAlgo(ComputeEdgeAttributesCommand.class, ComputeEdgeAttributesAttributes.class, shapes, settings);
    }

    /**
     * Script name fitStreetWidths maps to the Java method fitWidthsToShapes.
     */
    @ScriptMethod(
            name = "fitStreetWidths",
            description = "Runs the fit street widths to shapes tool.")
    public static void fitWidthsToShapes(
            @ScriptArgument(name = "objects", description = "A collection of graph nodes and/or edges") Object objects,
            @ScriptArgument(name = "settings", description = "The fit widths to shapes settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        ScriptInterface.runAlgo(StreetWidthFixerCommand.class, StreetWidthFixerAttributes.class, objects, settings);
    }

    /**
     * Script name simplifyGraph maps to the Java method curveStraightGraph.
     */
    @ScriptMethod(
            name = "simplifyGraph",
            description = "Runs the simplify graph tool. Fits curves to straight streets.")
    public static void curveStraightGraph(
            @ScriptArgument(name = "objects", description = "A collection of graph nodes and/or edges") Object objects,
            @ScriptArgument(name = "settings", description = "The simplify graph settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        // This wrapper and fitStreetHeights are the only ones here that pass an extra true
        // argument to runAlgo.
        ScriptInterface.runAlgo(CurveStraightGraphCommand.class, CurveStraightGraphAttributes.class, objects, settings, true);
    }

    /**
     * Script name generateBridges maps to the Java method fitStreetHeights.
     */
    @ScriptMethod(
            name = "generateBridges",
            description = "Runs the generate bridges tool.")
    public static void fitStreetHeights(
            @ScriptArgument(name = "objects", description = "A collection of graph nodes and/or edges") Object objects,
            @ScriptArgument(name = "settings", description = "The generate bridges settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        ScriptInterface.runAlgo(StreetHeightFixerCommand.class, StreetHeightFixerAttributes.class, objects, settings, true);
    }

    @ScriptMethod(
            name = "analyzeGraph",
            description = "Runs the analyze graph tool.")
    public static void analyzeGraph(
            @ScriptArgument(name = "layer", description = "A graph layer or street segments to analyze") Object layer,
            @ScriptArgument(name = "settings", description = "The analyze graph settings. Omit to use default settings.", defaultValue = ScriptArgument.Value.NULL) Object settings) throws ExecutionException {

        // A layer or a collection of segments is passed on as given; no expansion happens here.
        ScriptInterface.runAlgo(StreetIntegrationCommand.class, StreetIntegrationAttributes.class, layer, settings);
    }

    @ScriptMethod(
            name = "resetShapeAttributes",
            description = "Runs the reset shape attribute tool.")
    public static void resetShapeAttributes(
            @ScriptArgument(name = "object", description = "The shape(s) to reset the attribuets of") Object object) throws ExecutionException {

        // The current model is looked up without a null check. When getAlgorithmState returns
        // null, nothing is run.
        AlgorithmOperations.AlgorithmState state = ReevaluateShapeAttributesCommand.getAlgorithmState(CEModelProvider.getDefault().getCurrentModel(), expandToSet(object).toArray());
        if (state != null) {
            state.dodo();
        }
    }

    @ScriptMethod(
            name = "setCurveHandle",
            description = "Set the curve handle associated with a street segment")
    public static void setCurveHandle(
            @ScriptArgument(name = "segment", description = "The street segment whose handle will by changed by this command.") CEStreetSegment segment,
            @ScriptArgument(name = "node", description = "Either the node associated with the start of the street, or the end. This specifies whether this command will change the first or second curve handle.") CEStreetNode node,
            @ScriptArgument(name = "dir", description = "The vector defining the direction and distance of the curve handle [x, y, z].") Object dir) {
        // The script value is turned into a vector before it is scaled.
        Vector3Df vec = ScriptInterfaceTransforms.getVector(dir);

        // Unscale
        vec.mulEq(1.0f / segment.getNode0().distance2D(segment.getNode1()));

        // After division by the 2D distance between the segment's nodes, the handle is stored
        // relative to segment length. For example, with nodes 20 apart, dir (10, 0, 0) is stored
        // as (0.5, 0, 0). The flag is true only when node is the segment's first node; any other
        // node selects the second handle.
        segment.setCurveHandleFree(vec, node == segment.getNode0());
        // Reports a property change on the segment in its layer, so listeners learn about the new
        // handle.
        segment.getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, segment.getLayer(), segment);
    }

    @ScriptMethod(
            name = "getCurveHandle",
            description = "Get the curve handle associated with a street segment",
            returnDescription = "The vector defining the direction and distance of the curve handle [x, y, z].")
    public static Collection<Double> getCurveHandle(
            @ScriptArgument(name = "segment", description = "The street segment whose handle will by returned by this command.") CEStreetSegment segment,
            @ScriptArgument(name = "node", description = "Either the node associated with the start of the street, or the end. This specifies whether this command will return the first or second curve handle.") CEStreetNode node) {
        // Multiplying by the same node distance reverses the scaling in setCurveHandle. For
        // example, a stored (0.5, 0, 0) on a segment of length 20 returns (10, 0, 0). The node
        // test matches the setter.
        Vector3Df vec = segment.getCurveHandle(null, node == segment.getNode0());

        // Scale
        vec.mulEq(segment.getNode0().distance2D(segment.getNode1()));

        // The float components are widened to doubles in x, y, z order, giving scripts a plain
        // three-element list.
        ArrayList<Double> result = new ArrayList<Double>(3);
        result.add((double) vec.c[0]);
        result.add((double) vec.c[1]);
        result.add((double) vec.c[2]);
        return result;
    }

    /**
     * Collects graph edges from the expanded input and silently skips anything that is not an
     * edge. The search for connected edges below the angle limit is delegated to GraphUtilities.
     */
    @ScriptMethod(
            name = "selectContinuousGraphObjects",
            description = "Select graph objects adjacent and .")
    public static Set<CEGraphEdge<?>> selectContinuousSegments(
            @ScriptArgument(name = "object", description = "The initial street segments") Object object,
            @ScriptArgument(name = "maxAngle", description = "Connected graph edges which are parallel or have an angle lower than this value are said to be continuous and are therefore selected (in degrees).") float maxAngle) throws ExecutionException {

        // The identity set compares edges by reference, so two distinct edges that are equal by
        // equals are both kept.
        Set<CEGraphEdge<?>> edges = new IdentityHashSet<>();
        // One layer entry is added per edge, so a layer holding several input edges appears
        // several times.
        List layers = new ArrayList<>();
        for (Object obj : expandToSet(object)) {
            if (!(obj instanceof CEGraphEdge))
                continue;

            CEGraphEdge<?> edge = (CEGraphEdge<?>) obj;
            edges.add(edge);
            layers.add(edge.getLayer());
        }

        // The threshold is converted from degrees to radians; for example, 30 becomes about
        // 0.5236.
        return GraphUtilities.findContinuousEdges(edges, layers, (float) Math.toRadians(maxAngle));
    }

    /**
     * Returns true only for a List of exactly three Numbers. For example, [1, 2, 3] and [1.5, 2,
     * 3] pass, while [1, 2], [1, 2, 3, 4] and [1, "a", 3] fail. A null argument fails the
     * instanceof test.
     */
    private static boolean isPoint(Object point) {
        if (!(point instanceof List<?>))
            return false;

        List<? extends Object> pointList = (List<? extends Object>) point;

        boolean isPoint = pointList.size() == 3;
        if (isPoint) {
            for (Object c : pointList)
                isPoint &= c instanceof Number;
        }

        return isPoint;
    }

    @ScriptMethod(
            name = "insertGraphNodes",
            description = "Insert a Node to a street segment",
            returnDescription = "The New Node and the New Segment")
    public static Collection<AbstractDerivableSource[]> insertGraphNodes(
            @ScriptArgument(name = "segment", description = "The street segment in which we will add nodes") CEStreetSegment segment,
            @ScriptArgument(name = "nodeVertices", description = "Node Vertices to add e.g. [[1.0,2.0,3.0], [4.0,5.0,6.0]]") Object nodeVertices) {
        // A null segment, or a segment without a model, yields null before the selection is
        // touched.
        if (segment == null)
            return null;

        CEModel model = segment.getModel();
        if (model == null)
            return null;

        // Set selection
        CESelectionProvider selectionProvider = model.getSelectionProvider();
        // The selection is narrowed to the one segment while nodes are inserted, and the previous
        // selection is kept so it can be restored on both the empty-input path and the normal
        // path.
        LeadStructuredSelection prevSelection = selectionProvider.replaceSelection(new LeadStructuredSelection(
                Collections.singleton(segment)));

        // Filter for node vertices
        List<List<?>> vertices = new ArrayList<>();
        // A single point such as [1, 2, 3] is taken as one vertex. A list is otherwise scanned and
        // non-point entries are dropped, so [[1, 2, 3], [4, 5]] yields one vertex. A list of three
        // numbers is therefore always read as one point, never as three entries.
        if (isPoint(nodeVertices))
            vertices.add((List<?>) nodeVertices);
        else if (nodeVertices instanceof List<?>) {
            for (Object vertex : (List<?>) nodeVertices) {
                if (isPoint(vertex))
                    vertices.add((List<?>) vertex);
            }
        }

        // When no valid point remains, the selection is restored and null is returned without
        // changing the graph.
        if (vertices.size() == 0) {
            selectionProvider.setSelection(prevSelection);
            return null;
        }

        // Transform to render
        List<float[]> points = new ArrayList<>(vertices.size());
        // Each coordinate is converted from world to render space on its own axis, because the
        // points are nested lists rather than a flat array.
        for (List<?> vertex : vertices)
            points.add(new float[] { model.getOrigin().wc2renderX(((Number) vertex.get(0)).doubleValue()),
                    model.getOrigin().wc2renderY(((Number) vertex.get(1)).doubleValue()),
                    model.getOrigin().wc2renderZ(((Number) vertex.get(2)).doubleValue()) });

        // The returned arrays come directly from GraphOperations and describe the created nodes
        // and segments.
        List<AbstractDerivableSource[]> result = GraphOperations.insertGraphNodes(segment, points);

        // Restore selection
        selectionProvider.setSelection(prevSelection);

        return result;
    }

    @ScriptMethod(
            name = "mergeGraphNodes",
            description = "merge a list of nodes into another",
            returnDescription = "The Resulting Node ")
    public static CEGraphNode<?> mergeGraphNodes(
            @ScriptArgument(name = "destinationNode", description = "The street node in which the nodes will be merged") CEStreetNode node,
            @ScriptArgument(name = "nodesToMerge", description = "Array of Nodes, or one Node") Object nodesToMerge) {

        // With a typed parameter the instanceof test only rejects null.
        if (node == null || !(node instanceof CEStreetNode))
            return null;

        List<IUndoableOperation> mergeNodeList = new ArrayList<>();
        Set<CEStreetNode> downList = new HashSet<>();

        CEStreetLayer layer = node.getLayer();
        CEModel model = node.getModel();


        // Without a model or layer the destination node is returned unchanged and nothing is
        // merged.
        if(model == null || layer == null){
            return node;
        }

        // A single node is added without the layer check, while list entries are filtered by layer
        // equality. The set drops duplicates, so each node is merged once.
        if (nodesToMerge instanceof CEStreetNode)
            downList.add((CEStreetNode) nodesToMerge);
        else if (nodesToMerge instanceof List<?>) {
            for (Object objNode : (List<?>) nodesToMerge) {
                if (objNode instanceof CEStreetNode) {
                    CEStreetNode streetNode = (CEStreetNode) objNode;
                    if(streetNode.getLayer().equals(layer)){
                       downList.add(streetNode); 
                    }
                } 
            }

        }

        for (CEStreetNode downNode : downList) {
            // The destination itself is skipped if it appears among the nodes to merge.
            if (node.equals(downNode)){
                continue;
            }
            
            // This reference test also catches a single node from another layer, which was added
            // above without filtering.
            if( downNode.getLayer() != layer){
                continue;
            }

            // Each merge is committed as soon as it runs, and its operation is kept for the composite
            // step below.
            GraphOperations.MergeNodesState mergeNodeState = new GraphOperations.MergeNodesState(model, node, downNode);
            mergeNodeList.add(GraphOperations.MergeNodes(OperationManager.OP.COMMIT, model, mergeNodeState));
        }

        // Runs only when at least one merge happened; it combines the committed merges into one
        // composite operation under a localized name.
        if (mergeNodeList.size() > 0)
            OperationManager.convertToCompositeOperation(mergeNodeList, I18N.MERGE_GRAPH_NODES.value(), model);

        // The destination node is returned even when nothing was merged.
        return node;
    }

    @ScriptMethod(
            name = "splitGraphNodes",
            description = "Insert a Node to a street segment",
            returnDescription = "The New Node and the New Segment")
    public static CEStreetNode splitGraphNodes(
            @ScriptArgument(name = "node", description = "The street node to duplicate") CEStreetNode node,
            @ScriptArgument(name = "nodeSegments", description = "segments to split ") Object nodeSegments) {

        // A null node or null segment argument yields null before anything is created.
        if (node == null || nodeSegments == null)
            return null;

        CEModel model = node.getModel();
        if (model == null)
            return null;

        // The position is copied into a fresh array, so the clone starts at the same place as the
        // original node.
        float[] clonePos = new float[3];     
        clonePos[0] = node.getPosition()[0];
        clonePos[1] = node.getPosition()[1];
        clonePos[2] = node.getPosition()[2] ;
        // The clone is created first and then placed in the original node's layer before
        // attributes are copied.
        CEStreetNode cloneNode = GraphOperations.createNode(model, clonePos, "Node");
        CEStreetLayer layer = node.getLayer();

        CEObjectAttributeMap srcMap = model.getAttributeMap();
        CEObjectAttributeMap destMap = srcMap;
        List<CEStreetSegment> splitedSegments = new ArrayList<>();

        cloneNode.setLayer(layer);

        // The node's attributes are copied to the clone node in the model's own map.
        CEObjectAttributeMap.copy(node.getUUID(),
                                  node.getSubObjId(),
                                  srcMap,
                                  cloneNode.getUUID(),
                                  cloneNode.getSubObjId(),
                                  destMap);
        // A single segment or a list of segments is accepted. Other types, or lists with no
        // segments, leave the list empty, and the clone is still created and the split still runs.
        if (nodeSegments instanceof CEStreetSegment)
            splitedSegments.add((CEStreetSegment) nodeSegments);
        else if (nodeSegments instanceof List<?>) {
            for (Object objSegment: (List<?>) nodeSegments) {
                if (objSegment instanceof CEStreetSegment) {
                    splitedSegments.add((CEStreetSegment)objSegment);
                }
            }
        }

        GraphOperations.SplitSegmentsNodeState splitState =
                new GraphOperations.SplitSegmentsNodeState(model, node, cloneNode, splitedSegments);
        // The split runs immediately in commit mode, moving the listed segments from the original
        // node to the clone.
        GraphOperations.splitSegments(OperationManager.OP.COMMIT, model, splitState);

        // Returns the new node, not the original.
        return cloneNode;
    }

    @ScriptMethod(
            name = "invertSegment",
            description = "Invert direction for a street segment.")
    public static void invertSegment(
            @ScriptArgument(name = "segments", description = "segments to invert.") Object segments) {

        // expandToList keeps the script's order. The current model is passed without a null check.
        List<? extends Object> expandedSegments = expandToList(segments);
        ReverseDirectionCommand.reverseDirection(CEModelProvider.getDefault().getCurrentModel(), expandedSegments.toArray());
    }
}
