/*
 * Keeps a street graph of segments and nodes, and derives from it the street blocks (closed loops
 * of directed segments) and the shapes of all three kinds of object. Graph edits arrive through
 * modifyNoUpdate. It drops the derivables around the touched segments, updates the octree and
 * visibility, and feeds CrossingStreetContainer, which records which segments pass over others. It
 * then calls updateBlocks, which runs LoopExtractor on candidate directed segments and lets
 * BlockContainer keep, reuse, create or delete blocks. setModel registers a BlockChangeUnit with
 * the model's ChangeCore, which batches property and transform changes and regenerates the
 * affected objects on commit while restoring selection and isolation. Block identities go into
 * node block-id arrays before storage or copying and are read back when blocks are rebuilt.
 */
package com.talmetra.cestreet;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.VisibilityUtilities;
import com.talmetra.cestreet.CEStreetBlock.DirectedSegment;
import com.talmetra.cestreet.algos.ContiguousStreetAlgo;
import com.talmetra.cestreet.algos.GraphAlgorithms;
import com.talmetra.cestreet.algos.GraphCleanupState;
import com.talmetra.cestreet.algos.LoopExtractor;
import com.talmetra.cestreet.command.BrushAttributes;
import com.talmetra.cestreet.command.BrushCommand;
import com.talmetra.cestreet.inspectors.SegmentTessellationAttributeSourceList;
import com.talmetra.cga.Derivable;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.geometry.streets.Connector;
import com.talmetra.geometry.streets.CubicConnector;
import com.talmetra.geometry.streets.IAttributePatcher;
import com.talmetra.geometry.streets.TransitionGenerator;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.ItIt;
import org.corebounce.collections.MultiMapSet;
import org.corebounce.collections.SortedFloatMap;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.units.C3DContextStateManager;
import org.corebounce.math.StreetGeometryUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public final class CEStreetLayer extends CEGraphLayer<CEStreetSegment, CEStreetNode> {
	/**
	 * Default label given by the no-argument constructor; hasStandardName tests labels against it.
	 */
	public final static String STANDARD_NAME = "Streetnetwork";
	// fields:
	private static final String F_SHOW_BLOCKS = "Show Blocks";
	private static final String F_SHOW_NETWORK = "Show Network";
	/**
	 * Shows or hides segments and nodes; it is combined with isVisible() wherever visibility is
	 * passed on to the model.
	 */
	@CEMember
	private boolean showNetwork = true;
	@CEMember
	private boolean showBlocks = true;
	/**
	 * Holds every block of the layer, keyed by the directed segments on each block's boundary.
	 */
	private BlockContainer blockContainer = new BlockContainer();
	/**
	 * Exists only while a model is attached: setModel creates it and registers it on attach, then
	 * removes it and sets it to null on detach.
	 */
	private BlockChangeUnit blockChangeUnit;
	/**
	 * Created in setModel when a model is attached and set to null on detach; relocate checks it
	 * for null before use.
	 */
	CrossingStreetContainer crossingStreetContainer;
	/**
	 * Read by createBlock: FORCE_OFF disables shapes on new blocks, UNSPECIFIED derives the choice
	 * from the boundary segments, and FORCE_ON keeps shape creation on.
	 */
	private ShapeCreationMode forceBlockShapeCreationMode = ShapeCreationMode.UNSPECIFIED;
	static Log log = Activator.getDefault().log;
	/**
	 * Null unless captureAttributes was called. addAttributePatch silently drops patches while it
	 * is null, and patchAttributes sets it back to null, so a captured batch is applied once.
	 */
	private List<IAttributePatcher> attrPatches;
	/**
	 * Set to false by handleLegacyAttributes for models at or after the version it checks;
	 * setAllowCulDeSac returns the previous value so callers can restore it.
	 */
	private boolean allowCulDeSac = true;
	/**
	 * Directed segments not yet claimed by a block; this is the input set for LoopExtractor. Both
	 * directions of a segment are stored as separate entries.
	 */
	Set<CEStreetBlock.DirectedSegment> segsNotInBlocks = new HashSet<>();

	/**
	 * Only starts collecting attribute patches; the label is left to the superclass's default
	 * constructor instead of STANDARD_NAME.
	 */
	public CEStreetLayer(CEJournal journal) {
		captureAttributes();
	}

	public CEStreetLayer() {
		super(STANDARD_NAME);
	}

	/**
	 * Requires exactly two space-separated words with STANDARD_NAME first: "Streetnetwork 2"
	 * passes, while "Streetnetwork" (one part) and "Old Streetnetwork" (wrong first word) fail.
	 */
	@Override
	public boolean hasStandardName() {
		String[] parts = TextUtilities.split(this.getLabel(), ' ');
		if (parts.length != 2) {
			return false;
		}
		return parts[0].equals(STANDARD_NAME);
	}

	public ShapeCreationMode getForceBlockShapeCreationMode() {
		return forceBlockShapeCreationMode;
	}

	public void setForceBlockShapeCreationMode(ShapeCreationMode forceBlockShapeCreationMode) {
		this.forceBlockShapeCreationMode = forceBlockShapeCreationMode;
	}

	@Override
	protected void modifyNoUpdate(Set<CEStreetSegment> deleteSegs, Set<CEStreetSegment> addSegs, Set<CEStreetNode> deleteNodes,
			Set<CEStreetNode> addNodes, Collection<? extends ICELayerObject> changedObjects, boolean needsParamCorrection) {
		// Without a model there are no derivables, octree or blocks to update.
		CEModel model = getModel();
		if (model == null)
			return;

		// Derivables are removed from visibility tracking only when both the layer and the network
		// sublayer are shown.
		boolean visible = isVisible() && getShowNetwork();
		StreetUtilities.removeDerivables(deleteSegs, model, visible);
		StreetUtilities.removeDerivables(deleteNodes, model, visible);

		// Endpoints of deleted segments that survive the edit; the shapes at these nodes and at
		// their remaining segments depend on the removed geometry.
		IdentityHashSet<CEStreetNode> deleteNeighborhoodNodes = GraphUtilities.getNodes(deleteSegs);
		CollectionUtilities.removeAll(deleteNeighborhoodNodes, deleteNodes);
		// Get neighborhood (nodes and segs) of deleted segs
		IdentityHashSet<IDerivableSource> neighborhood = getNeighborhoodDerivableSources(deleteNeighborhoodNodes);
		CollectionUtilities.addAll(neighborhood, getNeighborhoodDerivableSources(GraphUtilities.getNodes(addSegs)));
		// Added segments and nodes are taken out here so that they do not enter the transfer
		// removal below; they are put back after it.
		CollectionUtilities.removeAll(neighborhood, addSegs);
		CollectionUtilities.removeAll(neighborhood, addNodes);
		// Find and determine if derivables can be transfered to "neighborhood"
		IdentityHashMap<IDerivableSource, IDerivable[]> transferList = new IdentityHashMap<IDerivableSource, IDerivable[]>();
		// Removes the neighborhood's derivables and records them per source in transferList, so
		// createDerivables can hand them on to the regenerated sources.
		StreetUtilities.removeDerivables(neighborhood, model, visible, transferList);
		// Deleted objects leave the graph, so they must not be regenerated.
		CollectionUtilities.removeAll(neighborhood, deleteSegs);
		CollectionUtilities.removeAll(neighborhood, deleteNodes);
		// Re-insert add segs and nodes
		CollectionUtilities.addAll(neighborhood, addSegs);
		CollectionUtilities.addAll(neighborhood, addNodes);

		// Remove deleted segs from segsNotInBlocks
		for (CEStreetSegment seg : deleteSegs) {
			segsNotInBlocks.remove(new DirectedSegment(seg, true));
			segsNotInBlocks.remove(new DirectedSegment(seg, false));
		}

		visible = isVisible() && getShowNetwork();
		CEModelUtilities.removeFromOctreeAndVisibility(model, deleteSegs, visible);
		CEModelUtilities.removeFromOctreeAndVisibility(model, deleteNodes, visible);
		CEModelUtilities.addToOctreeAndVisibility(model, addSegs, visible);
		CEModelUtilities.addToOctreeAndVisibility(model, addNodes, visible);

		// With generation off, only octree and visibility are kept current; crossing data, shapes
		// and blocks are left alone.
		if (doGenerate) {
			DataProvider dp = new CachedDataProvider(this, model);
			CubicConnector connector = new CubicConnector();
			DynamicShapeGenerator generator = new DynamicShapeGenerator(dp, connector, model, true);
			GraphCleanupState.CenterCubicFactory cubicFactory = new GraphCleanupState.CenterCubicFactory(dp);
			// The crossing data must be current before updateBlocks, which reads the excluded
			// nodes and bottomSegToTop from it.
			crossingStreetContainer.remove(deleteSegs, cubicFactory);
			crossingStreetContainer.add(addSegs, cubicFactory);
			StreetUtilities.createDerivables(generator, neighborhood, model, visible, transferList);
			// Blocks named in changedObjects are forced to update even when none of their segments
			// is in the neighborhood.
			HashSet<CEStreetBlock> changedBlocks = new HashSet<CEStreetBlock>();
			if (changedObjects != null) {
				for (ICELayerObject obj : changedObjects) {
					if (obj instanceof CEStreetBlock)
						changedBlocks.add((CEStreetBlock) obj);
				}
			}
			// Every block on either side of a regenerated segment is marked changed;
			// blockContainer.get(seg) returns two slots, and an empty slot is null.
			for (IDerivableSource o : neighborhood) {
				if (o instanceof CEStreetSegment) {
					CEStreetSegment seg = (CEStreetSegment) o;
					for (CEStreetBlock block : blockContainer.get(seg)) {
						if (block != null) {
							changedBlocks.add(block);
						}
					}
				}
			}
			updateBlocks(changedBlocks, generator, dp, connector, addSegs, deleteSegs);
		}
	}

	/**
	 * Despite the parameter name, it is also called with the endpoints of added segments; the
	 * result collects the sources reached from the given nodes.
	 */
	private IdentityHashSet<IDerivableSource> getNeighborhoodDerivableSources(Set<CEStreetNode> deleteNeighborhoodNodes) {
		IdentityHashSet<IDerivableSource> neighborhood = new IdentityHashSet<>();
		GraphUtilities.GraphContext gc = getGraphContext();
		GraphUtilities.expand(deleteNeighborhoodNodes, gc._getNode2Seg(), neighborhood);
		return neighborhood;
	}

	void updateBlocks(HashSet<CEStreetBlock> changedBlocks, DynamicShapeGenerator generator, DataProvider dp, Connector connector,
			Collection<CEStreetSegment> addedSegs, Collection<CEStreetSegment> deletedSegs) {
		IdentityHashSet<CEStreetBlock> blocksAddedToLoopExtractor = new IdentityHashSet<>();
		// Partial update happens only for fewer than 70 added segments that are not the whole edge
		// set. For example, 12 of 400 is partial; 70 of 400 is a full rebuild; 5 added to a layer
		// of 5 edges is a full rebuild because the sizes match.
		boolean partial = addedSegs.size() < 70 && addedSegs.size() != getEdges().size();
		if (partial) {
			// Collects only the directed segments and blocks near the edit; the blocks found
			// become the candidates for deletion.
			expandForLoopExtractor(addedSegs, deletedSegs, segsNotInBlocks, blocksAddedToLoopExtractor);
		} else {
			// A full rebuild starts from every directed segment of the graph and treats every
			// existing block as a candidate for deletion.
			segsNotInBlocks.clear();
			for (CEStreetSegment seg : getEdges()) {
				// Self-loop segments (both ends on one node) never enter loop extraction.
				if (seg.getNode0() == seg.getNode1()) {
					continue;
				}
				segsNotInBlocks.add(new DirectedSegment(seg, true));
				segsNotInBlocks.add(new DirectedSegment(seg, false));
			}
			blocksAddedToLoopExtractor = blockContainer.getAll();
		}

		// Streets that pass over others, together with their end nodes, are handed to
		// LoopExtractor apart from the plain adjacency.
		IdentityHashSet<CEStreetSegment> excludedSegs = new IdentityHashSet<>();
		MultiMapSet<CEStreetNode, CEStreetSegment> excludedNodes = new MultiMapSet<>();
		crossingStreetContainer.getExcludedNodes(excludedNodes, excludedSegs);
		Map<CEStreetNode, List<CEStreetSegment>> node2Seg = getGraphContext()._getNode2Seg();
		List<List<DirectedSegment>> loops = LoopExtractor.extract(segsNotInBlocks, node2Seg, crossingStreetContainer.bottomSegToTop,
				excludedNodes, excludedSegs);
		// The flag !partial makes recompute clear the whole segment-to-block map instead of
		// removing only the entries of discarded blocks.
		blockContainer.recompute(loops, node2Seg, this, changedBlocks, blocksAddedToLoopExtractor, !partial, generator, dp, connector,
				getModel());
	}

	/**
	 * Two slots, forward then backward direction; each holds null when that side has no block.
	 */
	public CEStreetBlock[] getBlocks(CEStreetSegment seg) {
		return blockContainer.get(seg);
	}

	/**
	 * A new identity set is built from the map values on each call, so a block listed under
	 * several directed segments appears once.
	 */
	public IdentityHashSet<CEStreetBlock> getAllBlocks() {
		return blockContainer.getAll();
	}

	/**
	 * Node block-id arrays are wiped first, so that only the blocks that exist now write their
	 * UUIDs; createBlock later reads them back through readUUIDFromNodes.
	 */
	public void prepareForSerialization() {
		if (doGenerate) {
			for (CEStreetNode node : getNodes()) {
				node.clearBlockIds();
			}
			blockContainer.prepareForStorage();
		}
	}

	/**
	 * Called after blocks have been rebuilt from node ids, so that stale ids cannot be picked up
	 * by later block creation.
	 */
	private void cleanupAfterDeserialization() {
		if (doGenerate) {
			for (CEStreetNode node : getNodes()) {
				node.clearBlockIds();
			}
		}
	}

	@Override
	public Collection<ICELayerObject> getLayerObjects(boolean visibleOnly) {
		// With visibleOnly, a hidden layer yields nothing, and the network and block sublayer
		// flags each filter their part.
		if (visibleOnly && !isVisible()) {
			return Collections.emptyList();
		}
		ArrayList<ICELayerObject> objects = new ArrayList<>();
		if (!visibleOnly || getShowNetwork()) {
			CollectionUtilities.addAll(objects, getEdges());
			CollectionUtilities.addAll(objects, getNodes());
		}
		if (!visibleOnly || getShowBlocks()) {
			CollectionUtilities.addAll(objects, blockContainer.getAll());
		}
		return objects;
	}

	@Override
	public List<Object> getSnapGeometries(boolean includeInvisible) {
		// Collects block derivables with their geometry edges, then segments and nodes with their
		// children and the edges of the children's C3DGeometry.
		List<Object> out = new ArrayList<>();
		for (CEStreetBlock block : blockContainer.getAll()) {
			for (IDerivable ddr : block.getDerivables(false)) {
				out.add(ddr);
				if (ddr instanceof Derivable) {
					C3DGeometry geom = (C3DGeometry) ((Derivable) ddr).getGeometryContainer();
					out.addAll(Arrays.asList(geom.getComponents().getEdges()));
				}
			}
		}
		for (CEStreetSegment seg : getEdges()) {
			out.addAll(Arrays.asList(seg.getChildren(seg)));
			out.add(seg);

			for (Object obj : seg.getChildren(seg)) {
				if (obj instanceof Derivable) {
					IC3DGeometryContainer geom = ((Derivable) obj).getGeometryContainer();
					if (geom instanceof C3DGeometry) {
						C3DGeometry geomC3D = (C3DGeometry) geom;
						for (int j = 0, number = geomC3D.getEdgeCount(); j < number; j++) {
							out.add(geomC3D.getEdge(0, j));
						}
					}
				}
			}
		}

		for (CEStreetNode node : getNodes()) {
			out.addAll(Arrays.asList(node.getChildren(node)));
			out.add(node);
			for (Object obj : node.getChildren(node)) {
				if (obj instanceof Derivable) {
					IC3DGeometryContainer geom = ((Derivable) obj).getGeometryContainer();
					if (geom instanceof C3DGeometry) {
						C3DGeometry geomC3D = (C3DGeometry) geom;
						for (int j = 0, number = geomC3D.getEdgeCount(); j < number; j++) {
							out.add(geomC3D.getEdge(0, j));
						}
					}
				}
			}
		}
		return out;
	}

	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		// The 16x16 size gets the scene-editor icon; every other size gets the inspector icon.
		return ImageRegistry.getPluginImage(Activator.ID,
				size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? "/icons/layers/CE-sceneEditor-graphLayer.svg"
						: "/icons/layers/CE-inspector-graphLayer.svg");
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/CE-sceneEditor-graphLayer.svg");
	}

	@Override
	public void getScene3DObjects(IScene3DObjectFilter filter, Collection<IC3DObject> distributor) {
		// With visibleOnly, a layer that need not be displayed contributes nothing; without it,
		// the sublayer flags are ignored.
		boolean onlyDisplayed = filter.visibleOnly();
		if (onlyDisplayed && !hasToBeDisplayed())
			return;
		boolean showBlocks = !onlyDisplayed || getShowBlocks();
		boolean showNetwork = !onlyDisplayed || getShowNetwork();
		// graph() adds the source objects themselves, shape() adds their derivables, and model()
		// adds the renderable derivation contexts of those derivables.
		if (filter.graph()) {
			if (showBlocks)
				CollectionUtilities.addAll(distributor, blockContainer.getAll());
			if (showNetwork) {
				CollectionUtilities.addAll(distributor, getEdges());
				CollectionUtilities.addAll(distributor, getNodes());
			}
		}
		boolean filterModelBlock = filter.model() && showBlocks;
		boolean filterShapeBlock = filter.shape() && showBlocks;
		boolean filterModelGraph = filter.model() && showNetwork;
		boolean filterShapeGraph = filter.shape() && showNetwork;
		if (filterShapeGraph || filterModelGraph) {
			for (CEStreetSegment seg : getEdges()) {
				addDerivables(seg, filterShapeGraph, filterModelGraph, distributor);
			}
		}
		if (filterShapeGraph || filterModelGraph) {
			for (CEStreetNode node : getNodes()) {
				addDerivables(node, filterShapeGraph, filterModelGraph, distributor);
			}
		}
		if (filterShapeBlock || filterModelBlock) {
			for (CEStreetBlock block : blockContainer.getAll()) {
				addDerivables(block, filterShapeBlock, filterModelBlock, distributor);
			}
		}
	}

	/**
	 * Walks the source's derivables once and adds the derivable, its renderable derivation
	 * context, or both, as the flags select.
	 */
	private static void addDerivables(AbstractDerivableSource source, boolean shape, boolean model, Collection<IC3DObject> distributor) {
		for (IDerivable d : source.getDerivables(false)) {
			if (shape) {
				distributor.add(d);
			}
			if (model) {
				DerivationContext derivationContext = d.getDerivationContext();
				// The raw-collection cast lets the context be added without its static type being
				// checked against IC3DObject.
				if (derivationContext != null && derivationContext instanceof IRenderableDerivationContext) {
					((Collection) distributor).add((IRenderableDerivationContext) derivationContext);
				}
			}
		}
	}

	@Override
	public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene3d) {
		// Keeps no per-scene state: dispose and refresh do nothing and only an object id is kept.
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

	/**
	 * Tree node for the network sublayer. Its children are all edges followed by all nodes; the
	 * unqualified isVisible() inside it calls its own override, so toggling flips showNetwork.
	 */
	Object network = new CELayer.ISublayerWorkbenchAdapter() {
		private final long oid = ClassUtilities.getNewObjectID();

		@Override
		public Object getParent(Object object) {
			return CEStreetLayer.this;
		}

		@Override
		public String getLabel(Object object) {
			return I18N.NETWORK.value();
		}

		@Override
		public ImageDescriptor getImageDescriptor(Object object) {
			return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/CE-sceneEditor-network.svg");
		}

		@Override
		public Object[] getChildren(Object object) {
			return ArrayUtilities.cat(getEdges().toArray(), getNodes().toArray());
		}

		@Override
		public CELayer getLayer() {
			return CEStreetLayer.this;
		}

		@Override
		public int getSortCategory() {
			return 0;
		}

		@Override
		public void toggleVisibility(Object object) {
			// Routes through setShowNetwork, so the change uses the field adapter with the
			// caller's command object rather than writing the field directly.
			setShowNetwork(!isVisible(), object);
		}

		@Override
		public boolean isVisible() {
			return getShowNetwork();
		}

		@Override
		public long getObjectID() {
			return oid;
		}
	};

	/**
	 * Tree node for the block sublayer, sorted after the network (category 1 against 0); toggling
	 * flips showBlocks in the same way.
	 */
	Object blocks = new CELayer.ISublayerWorkbenchAdapter() {
		private final long oid = ClassUtilities.getNewObjectID();

		@Override
		public Object getParent(Object object) {
			return CEStreetLayer.this;
		}

		@Override
		public String getLabel(Object object) {
			return I18N.BLOCKS.value();
		}

		@Override
		public ImageDescriptor getImageDescriptor(Object object) {
			return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/objects/CE-sceneEditor-block.svg");
		}

		@Override
		public Object[] getChildren(Object object) {
			return blockContainer.getAll().toArray();
		}

		@Override
		public CELayer getLayer() {
			return CEStreetLayer.this;
		}

		@Override
		public int getSortCategory() {
			return 1;
		}

		@Override
		public void toggleVisibility(Object object) {
			setShowBlocks(!isVisible(), object);
		}

		@Override
		public boolean isVisible() {
			return getShowBlocks();
		}

		@Override
		public long getObjectID() {
			return oid;
		}
	};

	@Override
	public Object[] getChildren(Object object) {
		return new Object[] { network, blocks };
	}

	/**
	 * Master switch for shape, crossing and block generation; enableGenerator changes it and
	 * rebuilds when it is turned on.
	 */
	private boolean doGenerate = true;

	@Override
	public Collection<? extends ICELayerObject> copyObjects(Collection<? extends IAttributeObject> coll, CELayer targetLayer,
			boolean keepUUIDs) throws CETransactionException {
		// The order matters. Blocks are turned into their segments, and their UUIDs are written
		// into the source nodes and remapped, before super.copyObjects copies those nodes. Only
		// after the copy are the node ids cleared on both layers.
		replaceDerivablesWithDerivableSources(coll);
		ArrayList<CEStreetBlock> blocks = findBlocks(coll);
		// Block attributes are copied directly into the target model, under the old UUID or a
		// fresh one, because the blocks themselves leave coll.
		Map<UUID, UUID> oldToNewBlockUUIDs = copyBlockAttributesAndAddSegments(coll, targetLayer, keepUUIDs, blocks);
		// Writes current block UUIDs into this layer's node block-id arrays, which the copied
		// nodes carry to the target.
		prepareForSerialization();
		// Rewrites those arrays in place to the new UUIDs; the source arrays are cleared again by
		// cleanupAfterDeserialization at the end.
		updateNodesWithNewBlockUuids(oldToNewBlockUUIDs);
		Collection<ICELayerObject> newObjects = (Collection<ICELayerObject>) super.copyObjects(coll, targetLayer, keepUUIDs);
		if (targetLayer instanceof CEStreetLayer) {
			CEStreetLayer targetStreetLayer = (CEStreetLayer) targetLayer;
			// With keepUUIDs the map is empty, so no block is added to the result here.
			addMappedBlocksToSet(oldToNewBlockUUIDs, targetStreetLayer, newObjects);
			targetStreetLayer.cleanupAfterDeserialization();
		}
		cleanupAfterDeserialization();
		return newObjects;
	}

	/**
	 * Each selected derivable is replaced by its source, and an identity set merges several
	 * derivables of one source into one entry; coll is changed in place.
	 */
	private void replaceDerivablesWithDerivableSources(Collection<? extends IAttributeObject> coll) {
		IdentityHashSet<IDerivable> rem = new IdentityHashSet<>();
		IdentityHashSet<IDerivableSource> add = new IdentityHashSet<>();
		for (IAttributeObject obj : coll) {
			IDerivable der;
			if (obj instanceof IDerivable) {
				der = (IDerivable) obj;
				rem.add(der);
				add.add(der.getDerivableSource());
			}
		}
		CollectionUtilities.removeAll(coll, rem);
		CollectionUtilities.addAll(coll, add);
	}

	private ArrayList<CEStreetBlock> findBlocks(Collection<? extends IAttributeObject> coll) {
		ArrayList<CEStreetBlock> blocks = new ArrayList<>();
		for (IAttributeObject obj : coll) {
			if (obj instanceof CEStreetBlock) {
				blocks.add((CEStreetBlock) obj);
			}
		}
		// Sorting fixes the order in which fresh UUIDs are drawn for the blocks.
		CEModelUtilities.sort(blocks);
		return blocks;
	}

	private Map<UUID, UUID> copyBlockAttributesAndAddSegments(Collection<? extends IAttributeObject> coll, CELayer targetLayer,
			boolean keepUUIDs, ArrayList<CEStreetBlock> blocks) {
		IdentityHashSet<CEStreetBlock> blocksToRemove = new IdentityHashSet<>();
		IdentityHashSet<CEStreetSegment> addSegs = new IdentityHashSet<>();
		IdentityHashMap<UUID, UUID> oldToNewBlockUUIDs = new IdentityHashMap<>();
		UUID uuid;
		for (CEStreetBlock block : blocks) {
			// A block's boundary segments go into coll, so the geometry needed to rebuild the
			// block is copied with it.
			for (CEStreetBlock.DirectedSegment b : block.getDirectedSegments()) {
				addSegs.add(b.seg);
			}
			blocksToRemove.add(block);
			if (keepUUIDs) {
				CEModelUtilities.copyAttributesNoUpdate(block, targetLayer.getModel(), block.getUUID());
			} else {
				uuid = UUIDGen.newUUID();
				// Old-to-new pairs are recorded only when new UUIDs are made; with keepUUIDs the
				// map stays empty.
				oldToNewBlockUUIDs.put(block.getUUID(), uuid);
				CEModelUtilities.copyAttributesNoUpdate(block, targetLayer.getModel(), uuid);
			}
		}
		CollectionUtilities.removeAll(coll, blocksToRemove);
		CollectionUtilities.addAll(coll, addSegs);
		return oldToNewBlockUUIDs;
	}

	/**
	 * This updates the block UUIDs for the newly copied objects. It updates
	 * all nodes in the layer, not just the selected ones.
	 */
	private void updateNodesWithNewBlockUuids(Map<UUID, UUID> oldToNewBlockUUIDs) {
		UUID[] blockUUIDs;
		for (CEStreetNode node : getNodes()) {
			blockUUIDs = node.getBlockIds();

			if (blockUUIDs != null) {
				for (int i = 0; i < blockUUIDs.length; i++) {
					// Ids with no entry in the map are left unchanged.
					UUID newUUID = oldToNewBlockUUIDs.get(blockUUIDs[i]);
					if (newUUID != null) {
						blockUUIDs[i] = newUUID;
					}
				}
			}

		}
	}

	/**
	 * Adds newly copied blocks from the target layer to the newly copied
	 * objects set.
	 */
	private void addMappedBlocksToSet(Map<UUID, UUID> oldToNewBlockUUIDs, CEStreetLayer targetStreetLayer,
			Collection<ICELayerObject> newObjects) {
		// Scans every block of the target layer and keeps those whose UUID is one of the new ones.
		HashSet<UUID> newUUIDs = new HashSet<>(oldToNewBlockUUIDs.values());
		for (CEStreetBlock block : targetStreetLayer.getAllBlocks()) {
			if (newUUIDs.contains(block.getUUID())) {
				newObjects.add(block);
			}
		}
	}

	// Inspector
	@AdaptableField(name = F_SHOW_NETWORK, prefix = "2", flags = Flags.Flag.VISIBLE_OPTION)
	public final boolean getShowNetwork() {
		return showNetwork;
	}

	@AdaptableField(name = F_SHOW_NETWORK)
	public final void setShowNetworkNoUpdate(boolean showNetwork) {
		if (this.showNetwork == showNetwork)
			return;
		Collection<IC3DObject> before = getScene3DObjects(ALL_VISIBLE);
		boolean oldValue = this.showNetwork;
		this.showNetwork = showNetwork;
		Collection<IC3DObject> after = getScene3DObjects(ALL_VISIBLE);
		CEModel model = getModel();
		if (model != null) {
			updateVisibilityUtilities(model, oldValue, before, after);
			// Fires with the network sublayer adapter, so listeners can refresh that tree node.
			model.fireVisibilityListener(network);
		}
	}

	/**
	 * Goes through the adapter registered under F_SHOW_NETWORK with the caller's command object
	 * instead of writing the field.
	 */
	public final void setShowNetwork(boolean showNetwork, Object cmd) {
		getFieldInfo(F_SHOW_NETWORK).getAdapter().trySet(showNetwork, cmd);
	}

	@AdaptableField(name = F_SHOW_BLOCKS, prefix = "3", flags = Flags.Flag.VISIBLE_OPTION)
	public final boolean getShowBlocks() {
		return showBlocks;
	}

	@AdaptableField(name = F_SHOW_BLOCKS)
	public final void setShowBlocksNoUpdate(boolean showBlocks) {
		if (this.showBlocks == showBlocks)
			return;
		Collection<IC3DObject> before = getScene3DObjects(ALL_VISIBLE);
		boolean oldValue = this.showBlocks;
		this.showBlocks = showBlocks;
		Collection<IC3DObject> after = getScene3DObjects(ALL_VISIBLE);
		CEModel model = getModel();
		if (model != null) {
			updateVisibilityUtilities(model, oldValue, before, after);
			model.fireVisibilityListener(blocks);
		}
	}

	public final void setShowBlocks(boolean showBlocks, Object cmd) {
		getFieldInfo(F_SHOW_BLOCKS).getAdapter().trySet(showBlocks, cmd);
	}

	// Application logic
	@Override
	public void expandForDelete(ICELayerObject obj, Set<ICELayerObject> collection) {
		// A block whose boundary loses a node or segment cannot survive, so every block bordering
		// a deleted segment, or any segment of a deleted node, is deleted with it.
		super.expandForDelete(obj, collection);
		if (obj instanceof CEGraphNode) {
			CEGraphNode node = (CEGraphNode) obj;
			for (CEStreetSegment seg : getGraphContext()._getNode2Seg().get(node)) {
				addBlocks(seg, collection);
			}
		} else if (obj instanceof CEStreetSegment) {
			addBlocks((CEStreetSegment) obj, collection);
		}
	}

	/**
	 * Each segment reports two block slots; empty slots are null and are skipped.
	 */
	private static void addBlocks(CEStreetSegment obj, Set<ICELayerObject> collection) {
		for (CEStreetBlock b : obj.getBlocks()) {
			if (b != null) {
				collection.add(b);
			}
		}
	}

	public void enableGenerator(boolean en) {
		// Only a real change does anything. Turning generation on clears the crossing data and
		// regenerates everything; turning it off leaves the shapes already created in place.
		if (en != doGenerate) {
			doGenerate = en;
			if (en) {
				crossingStreetContainer.clear();
				processShapesIntoOctreeAndVisibility(getModel(), true);
				cleanupAfterDeserialization();
			}
		}
	}

	@Override
	public void setModel(CEModel model) {
		// The old model is captured before super.setModel replaces it, because detaching still
		// needs its change core and object set.
		CEModel oldModel = getModel();
		super.setModel(model);
		if (model == null) {
			// Block UUIDs must be written into the nodes before
			// processShapesIntoOctreeAndVisibility(false) deletes every block, or block identity
			// would be lost.
			prepareForSerialization();
			oldModel.getChangeCore().remove(blockChangeUnit);
			processShapesIntoOctreeAndVisibility(oldModel, false);
			blockChangeUnit = null;
			crossingStreetContainer = null;
			for (DynamicShapeRenderer render : C3DContextStateManager
					.getStateForAllContexts(DynamicShapeContentUnit.DynamicShapeRenderer_CLS))
				render.clear();
		} else {
			// Attaching requires a detached layer; the crossing container is created before
			// generation, which fills it.
			assert blockChangeUnit == null && oldModel == null;
			blockChangeUnit = new BlockChangeUnit(this);
			crossingStreetContainer = new CrossingStreetContainer();
			// The unit receives only property, transform and pre-delete changes; additions and
			// removals go through modifyNoUpdate.
			model.getChangeCore().insert(blockChangeUnit,
					EnumSet.of(ChangeCore.Change.PROPERTY_CHANGED, ChangeCore.Change.TRANSFORMED, ChangeCore.Change.PRE_DELETE));
			if (doGenerate) {
				processShapesIntoOctreeAndVisibility(model, true);
				// Blocks have now been rebuilt and have read their UUIDs from the nodes, so the
				// stored ids are cleared.
				cleanupAfterDeserialization();
			}
		}
	}

	/**
	 * Segments and nodes go into or out of the model's object set, enter visibility only when the
	 * network is shown, and then have their shapes generated or removed.
	 */
	private void processShapesIntoOctreeAndVisibility(CEModel model, boolean add) {
		ArrayList<ICELayerObject> todo = new ArrayList<>();
		CollectionUtilities.addAll(todo, getEdges());
		CollectionUtilities.addAll(todo, getNodes());
		if (add) {
			model.getC3DObjectSet().addAll(todo);
		} else {
			model.getC3DObjectSet().removeAll(todo);
		}
		if (isVisible() && getShowNetwork()) {
			if (add) {
				VisibilityUtilities.add(model, todo);
			} else {
				VisibilityUtilities.remove(model, todo);
			}
		}
		generate(model, add);
	}

	private void generate(CEModel model, boolean add) {
		if (doGenerate) {
			DataProvider dp = new CachedDataProvider(this, model);
			CubicConnector connector = new CubicConnector();
			DynamicShapeGenerator generator = new DynamicShapeGenerator(dp, connector, model, false);
			ArrayList<ICELayerObject> allGraph = new ArrayList<>();
			CollectionUtilities.addAll(allGraph, getEdges());
			CollectionUtilities.addAll(allGraph, getNodes());
			boolean visible = isVisible() && getShowNetwork();
			// The unclaimed-segment set is emptied on both paths; on the add path updateBlocks
			// refills it.
			segsNotInBlocks.clear();
			if (add) {
				GraphCleanupState.CenterCubicFactory cubicFactory = new GraphCleanupState.CenterCubicFactory(dp);
				crossingStreetContainer.add(getEdges(), cubicFactory);
				StreetUtilities.createDerivables(generator, allGraph, model, visible);
				// All edges are passed as added, so the sizes match in updateBlocks and it always
				// does a full rebuild here.
				updateBlocks(new HashSet<CEStreetBlock>(), generator, dp, connector, getEdges(), Collections.emptySet());
			} else {
				StreetUtilities.removeDerivables(allGraph, model, visible);
				// With no loops, no candidate block is confirmed, so every block is deleted;
				// recomputeAll is false, so entries are removed block by block.
				blockContainer.recompute(new ArrayList<List<DirectedSegment>>(), getGraphContext()._getNode2Seg(), this,
						new HashSet<CEStreetBlock>(), blockContainer.getAll(), false, generator, dp, connector, model);
			}
		}
	}

	/**
	 * Regenerates the derivables of the given sources and restores the
	 * selection and the isolation onto the newly created derivables.
	 */
	static void regenerate(Collection<? extends IDerivableSource> collection, CEModel model, boolean visible,
			DynamicShapeGenerator generator) {
		// Selection and isolation are saved as locators (source plus derivable index) before
		// regeneration and resolved back to the new derivable objects afterwards, since
		// regeneration replaces the old derivables.
		assert model != null;

		IdentityHashMap<IDerivableSource, IDerivable[]> transferList = new IdentityHashMap<IDerivableSource, IDerivable[]>();

		MultiMapSet<IDerivableSource, Integer> lDeriv = new MultiMapSet<>();
		Map<C3DContext, MultiMapSet<IDerivableSource, Integer>> lIsol = new IdentityHashMap<C3DContext, MultiMapSet<IDerivableSource, Integer>>();
		LeadReselect lead = new LeadReselect();
		LeadStructuredSelection selection = model.getSelectionProvider().getSelection();
		Set<IC3DObject> selSet = SelectionUtilities.elements(selection, IC3DObject.class);
		lead.leadInitial = selection.getLeadElement();

		if (model.getUI() != null) {
			for (IC3DRenderHost host : model.getUI().getScene().getAttachedRenderHosts()) {
				C3DContext c = host.getC3DContext();
				if (c.isolationEnabled) {
					lIsol.put(c, buildLocatorMap(c.getVisibleObjects().getIsolation(), false, null));
				}
			}

			// consume=true strips derivables from selSet, leaving only objects that outlive
			// regeneration; isolation uses consume=false and is rebuilt into a fresh set.
			lDeriv = buildLocatorMap(selSet, true, lead);
		}

		StreetUtilities.removeDerivables(collection, model, visible, transferList);
		StreetUtilities.createDerivables(generator, collection, model, visible, transferList);

		// With no locators, which includes every model without UI, the selection is left as it is
		// and only an associated-objects event is fired.
		if (!lDeriv.isEmpty()) {
			Object lout = resurrectLocator(lDeriv, selSet, lead);
			// Falls back to the original lead element when it survived regeneration unchanged,
			// such as a selected node.
			if (lout == null && selSet.contains(lead.leadInitial)) {
				lout = lead.leadInitial;
			}
			model.getSelectionProvider().setSelection(new LeadStructuredSelection(selSet, lout));
		} else {
			model.getSelectionProvider().fireAssociatedObjectsChanged();
		}

		for (Map.Entry<C3DContext, MultiMapSet<IDerivableSource, Integer>> iso : lIsol.entrySet()) {
			HashSet<IC3DObject> b = new HashSet<>();
			resurrectLocator(iso.getValue(), b, null);
			iso.getKey().addToIsolation(b);
		}
	}

	/**
	 * Convert recipe (locators) to actual living elements
	 */
	private static Object resurrectLocator(MultiMapSet<IDerivableSource, Integer> lDeriv, Set<IC3DObject> selSet, LeadReselect lead) {
		// Resolves each recorded index against the source's new derivables and drops indices
		// beyond the new count. For example, indices {0,2} on a segment that now has two
		// derivables select only new index 0.
		IDerivable leadOut = null;
		for (Map.Entry<IDerivableSource, Set<Integer>> z : lDeriv.map.entrySet()) {
			IDerivable[] dar = z.getKey().getDerivables(true);

			if (lead != null && z.getKey() == lead.leadDerivable) {
				if (lead.leadIndex >= 0 && lead.leadIndex < ArrayUtilities.getLength(dar)) {
					leadOut = dar[lead.leadIndex];
				}
			}

			// ALL_DER is only ever stored alone, so it appears only in the single-entry branch.
			if (z.getValue().size() != 1) {
				// select the set of detected elements
				Set<Integer> in = z.getValue();
				for (int i : in) {
					if (i < ArrayUtilities.getLength(dar) && i != DERIVABLE_SOURCE) {
						selSet.add(dar[i]);
					}
				}
			} else {
				// there was only one recorded.
				Integer idx = z.getValue().iterator().next();
				if (idx == ALL_DER) {
					selSet.addAll(Arrays.asList(dar));
				} else if (idx == DERIVABLE_SOURCE) {
					selSet.add(z.getKey());
				} else if (idx < ArrayUtilities.getLength(dar)) {
					selSet.add(dar[idx]);
				}
			}

			// A promotable source left with no derivables is selected itself, so the selection
			// does not become empty.
			if (ArrayUtilities.getLength(dar) == 0 && (z.getKey() instanceof IPromoteToDerivableSource)) {
				selSet.add(z.getKey());
			}
		}
		// The lead is returned only when it made it into the selection.
		if (!selSet.contains(leadOut)) {
			leadOut = null;
		}
		return leadOut;
	}

	/**
	 * Detect selected derivables and compact it to a recipe (locators)
	 */
	private static MultiMapSet<IDerivableSource, Integer> buildLocatorMap(Set<?> target, boolean consume, LeadReselect lead) {
		MultiMapSet<IDerivableSource, Integer> deriv = new MultiMapSet<>();
		for (Iterator<?> it = target.iterator(); it.hasNext();) {
			Object o1 = it.next();
			// Selections may hold derivation contexts; they are unwrapped to their derivable so
			// both map to the same locator.
			if (o1 instanceof UIDerivationContext) {
				o1 = ((UIDerivationContext) o1).getDerivable();
			}
			if (o1 instanceof Derivable) {
				Derivable der = (Derivable) o1;
				IDerivable[] dar = der.getDerivableSource().getDerivables(true);
				if (dar != null) {
					int ofs = ArrayUtilities.firstIndexOf(dar, der);
					if (der.getDerivableSource() instanceof CEStreetSegment) {
						CEStreetSegment seg = (CEStreetSegment) der.getDerivableSource();
						// Zero-width streets record nothing, but the derivable is still consumed
						// below, so it drops out of the restored selection.
						if (StreetUtilities.getStreetWidth(seg) == 0) {
							ofs = -1; // don't
						} else if (StreetUtilities.getSidewalkWidth(seg, true) == 0
								&& CEStreetSegment.getSegementAttrs(der) == SegmentTessellationAttributeSourceList.SegmentAttrs.LEFT_SIDEWALK
								&& CEStreetSegment.getSegementAttrs((Derivable) dar[0]) == SegmentTessellationAttributeSourceList.SegmentAttrs.STREET) {
							ofs = 0; // convert clicked sidewalk into street
						} else if (StreetUtilities.getSidewalkWidth(seg, false) == 0
								&& CEStreetSegment.getSegementAttrs(der) == SegmentTessellationAttributeSourceList.SegmentAttrs.RIGHT_SIDEWALK
								&& CEStreetSegment.getSegementAttrs((Derivable) dar[0]) == SegmentTessellationAttributeSourceList.SegmentAttrs.STREET) {
							ofs = 0; // convert clicked sidewalk into street
						}
					}

					if (ofs != -1) {
						// Transient segment derivables map to index 0, so the first derivable
						// stands in for them after regeneration.
						if (der.isTransient() && der.getDerivableSource() instanceof CEStreetSegment) {
							// map transient derivables of a segment to its
							// first derivable
							ofs = 0;
						}
						deriv.put(der.getDerivableSource(), ofs);

						// remember the clicked object
						if (lead != null && o1 == lead.leadInitial) {
							lead.leadDerivable = der.getDerivableSource();
							lead.leadIndex = ofs;
						}
					}

				}
				if (consume) {
					it.remove();
				}
			} else if (o1 instanceof CEStreetNode || o1 instanceof CEStreetSegment) {
				// no derivables to fetch.
				deriv.put((IDerivableSource) o1, DERIVABLE_SOURCE);
			}
		}
		// Full coverage is recoded as ALL_DER, so it survives a change in derivable count: a
		// segment with 3 derivables, all selected, gets {ALL_DER}, and all of its new derivables
		// are selected whatever their number.
		for (Map.Entry<IDerivableSource, Set<Integer>> z : deriv.map.entrySet()) {
			IDerivable[] dar1 = z.getKey().getDerivables(true);

			if (dar1 != null && dar1.length == z.getValue().size()) {
				// all detected. Recode it as "ALL"
				z.getValue().clear();
				z.getValue().add(ALL_DER);
			}
		}
		return deriv;
	}

	/**
	 * Negative sentinels, so they cannot collide with real derivable indices.
	 */
	private static final int ALL_DER = -1;
	private static final int DERIVABLE_SOURCE = -2;

	/**
	 * Holds the lead element from before regeneration and its locator; leadIndex -1 means no
	 * locator was found.
	 */
	private static class LeadReselect {
		Object leadInitial = null;
		IDerivableSource leadDerivable = null;
		int leadIndex = -1;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{").append(leadInitial).append(",");
			sb.append(leadDerivable).append(",");
			sb.append(leadIndex).append("}");
			return sb.toString();
		}
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		for (CEGraphNode node : getNodes()) {
			node.relocate(dx, dy, dz);
		}

		for (CEStreetSegment seg : getEdges()) {
			seg.relocate(dx, dy, dz);
		}

		for (CEStreetBlock block : getAllBlocks()) {
			block.relocate(dx, dy, dz);
		}

		if (crossingStreetContainer != null)
			crossingStreetContainer.doRelocate();
	}

	public void expandForLoopExtractor(Collection<CEStreetSegment> addedSegs, Collection<CEStreetSegment> deletedSegs,
			Set<DirectedSegment> dsegs, Set<CEStreetBlock> blocks) {
		// Precondition: blocks starts empty; on return it holds every block to be torn down, and
		// dsegs holds the directed segments to extract loops from.
		assert blocks.isEmpty();
		Map<CEStreetNode, List<CEStreetSegment>> node2Seg = getGraphContext()._getNode2Seg();
		Set<CEStreetSegment> contiguous = new IdentityHashSet<>();
		Set<CEStreetSegment> todo = new IdentityHashSet<>(addedSegs);
		// start with the added segments and all segments adjacent to them
		for (CEStreetSegment seg : addedSegs) {
			for (CEStreetNode node : seg.getNodes()) {
				for (CEStreetSegment adjacent : node2Seg.get(node)) {
					todo.add(adjacent);
				}
			}
		}
		// Grows the set to whole degree-2 chains and the streets crossing over or under them until
		// nothing new is queued.
		while (!todo.isEmpty()) {
			addContiguousOverUnder(todo, contiguous);
		}
		for (CEStreetSegment seg : contiguous) {
			addDSegOrBlock(new DirectedSegment(seg, true), dsegs, blocks);
			addDSegOrBlock(new DirectedSegment(seg, false), dsegs, blocks);
			// neighbouring segments around each end node
			for (CEStreetNode node : seg.getNodes()) {
				List<CEStreetSegment> segs = node2Seg.get(node);
				int idx = segs.indexOf(seg);
				// The node's segment list is treated as cyclic. With three segments and seg at
				// index 0, next is index 1 and prev is index 2.
				CEStreetSegment next = segs.get((idx + 1) % segs.size());
				CEStreetSegment prev = segs.get((idx - 1 + segs.size()) % segs.size());
				// For next, the forward flag is true exactly when the node is next's node1; for
				// prev, it is true exactly when the node is prev's node0.
				addDSegOrBlock(new DirectedSegment(next, next.getNode1() == node), dsegs, blocks);
				addDSegOrBlock(new DirectedSegment(prev, prev.getNode0() == node), dsegs, blocks);
			}
		}
		// Blocks around a deleted segment's endpoints and on its own sides must be rebuilt; the
		// null check covers endpoints that have left the node map.
		for (CEStreetSegment seg : deletedSegs) {
			for (CEStreetNode node : seg.getNodes()) {
				List<CEStreetSegment> segs = node2Seg.get(node);
				if (segs != null) {
					for (CEStreetSegment adjacent : segs) {
						for (CEStreetBlock block : blockContainer.get(adjacent)) {
							if (block != null) {
								blocks.add(block);
							}
						}
					}
				}
			}
			for (CEStreetBlock block : blockContainer.get(seg)) {
				if (block != null) {
					blocks.add(block);
				}
			}
		}
		// Boundaries of blocks being torn down go back in so their loops can be found again;
		// segments no longer in the graph, and self-loops, are left out.
		for (CEStreetBlock block : blocks) {
			for (DirectedSegment dseg : block.getDirectedSegments()) {
				if (getEdges().contains(dseg.seg) && dseg.seg.getNode0() != dseg.seg.getNode1()) {
					dsegs.add(dseg);
				}
			}
		}
	}

	/**
	 * A directed segment already claimed by a block brings in that block, whose boundary is added
	 * back later, instead of itself.
	 */
	private void addDSegOrBlock(DirectedSegment dseg, Set<DirectedSegment> dsegs, Set<CEStreetBlock> blocks) {
		CEStreetBlock block = blockContainer.get(dseg);
		if (block == null) {
			dsegs.add(dseg);
		} else {
			blocks.add(block);
		}
	}

	private void addContiguousOverUnder(Set<CEStreetSegment> todo, Set<CEStreetSegment> done) {
		// Picks any queued segment. Each pass moves at least that segment into done and queues
		// only segments not yet done, so the caller's loop ends.
		CEStreetSegment seg = todo.iterator().next();
		todo.remove(seg);
		Set<CEStreetSegment> contiguous = new IdentityHashSet<>();
		addContiguousEdges(seg, contiguous, getGraphContext()._getNode2Seg());
		done.addAll(contiguous);
		// queue the segments crossing over or under the contiguous street
		for (CEStreetSegment cseg : contiguous) {
			// Both directions count: segments above and segments below any segment of the chain
			// are queued.
			for (Iterator<?> it = new ItIt(crossingStreetContainer.bottomSegToTop.get(cseg),
					crossingStreetContainer.topSegToBottom.get(cseg)).iterator(); it.hasNext();) {
				CEStreetSegment crossing = (CEStreetSegment) it.next();
				if (crossing != cseg && !done.contains(crossing)) {
					todo.add(crossing);
				}
			}
		}
	}

	/**
	 * Follows the street through nodes with exactly two segments in both
	 * directions.
	 */
	private static void addContiguousEdges(CEStreetSegment seg, Set<CEStreetSegment> result,
			Map<CEStreetNode, List<CEStreetSegment>> node2Seg) {
		result.add(seg);
		CEStreetNode node1 = seg.getNode1();
		CEStreetSegment prev1 = seg;
		// Walks forward from node1 while nodes have exactly two segments. For chain A-B-C-D with B
		// and C of degree two, starting from BC it adds CD and stops at D, then walks back adding
		// AB and stops at A. In a closed ring the walk stops when no unvisited segment is left.
		while (node1 != null && node2Seg.get(node1).size() == 2) {
			CEStreetSegment next = null;
			for (CEStreetSegment cand : node2Seg.get(node1)) {
				if (cand != prev1 && !result.contains(cand)) {
					next = cand;
					break;
				}
			}
			if (next == null) {
				node1 = null;
				continue;
			}
			result.add(next);
			prev1 = next;
			node1 = next.getOtherNode(node1);
		}
		CEStreetNode node0 = seg.getNode0();
		CEStreetSegment prev0 = seg;
		while (node0 != null && node2Seg.get(node0).size() == 2) {
			CEStreetSegment next = null;
			for (CEStreetSegment cand : node2Seg.get(node0)) {
				if (cand != prev0 && !result.contains(cand)) {
					next = cand;
					break;
				}
			}
			if (next == null) {
				node0 = null;
				continue;
			}
			result.add(next);
			prev0 = next;
			node0 = next.getOtherNode(node0);
		}
	}

	/**
	 * One block is stored under each directed segment of its boundary, so seg2block is the single
	 * source of block membership. DirectedSegment must be comparable for the TreeMap.
	 */
	static final class BlockContainer {
		/**
		 * maps from all attached segment directions to blocks
		 */
		private TreeMap<DirectedSegment, CEStreetBlock> seg2block = new TreeMap<>();
		/**
		 * Static scratch keys reused for lookups without allocation; each lookup overwrites the
		 * key from the previous one.
		 */
		private static final DirectedSegment tmpDSeg = new DirectedSegment();
		private static final DirectedSegment tmpdseg = new DirectedSegment();

		public void recompute(List<List<DirectedSegment>> loops, Map<CEStreetNode, List<CEStreetSegment>> node2Seg, CEStreetLayer layer,
				HashSet<CEStreetBlock> changedBlocks, Set<CEStreetBlock> blocksAddedToLoopExtractor, boolean recomputeAll, DynamicShapeGenerator generator,
				DataProvider dp, Connector connector, CEModel model) {
			assert model != null;
			ChangeCore changeCore = model.getChangeCore();

			// Attributes are evaluated into one snapshot shared by all new blocks in this pass.
			FrozenAttributes eval = new FrozenAttributes(model);

			List<CEStreetBlock> nonSuppressed = new ArrayList<>();
			List<CEStreetBlock> reUsed = new ArrayList<>();
			List<CEStreetBlock> addedBlocks = new ArrayList<>();
			for (List<DirectedSegment> segs : loops) {
				// Loops of fewer than two directed segments never become blocks.
				if (segs.size() < 2) {
					continue;
				}

				// Categorizing runs before stale map entries are removed, so createBlock can still
				// look up the blocks being replaced.
				categorizeBlock(segs, eval, changedBlocks, layer, nonSuppressed, reUsed, addedBlocks, dp, connector);
			}

			// keep blocks that still exist out of the set of blocks to delete
			CollectionUtilities.removeAll(blocksAddedToLoopExtractor, nonSuppressed);

			// Pre-delete events go to both the layer and the model before the derivables are
			// removed and the block is detached.
			changeCore.changeOutsideCommit(ChangeCore.Change.PRE_DELETE, layer, blocksAddedToLoopExtractor);
			changeCore.changeOutsideCommit(ChangeCore.Change.PRE_DELETE, model, blocksAddedToLoopExtractor);
			boolean visible = layer.isVisible() && layer.getShowBlocks();
			StreetUtilities.removeDerivables(blocksAddedToLoopExtractor, model, visible);

			// cleanup all data structures
			for (CEStreetBlock block : blocksAddedToLoopExtractor) {
				block.setLayer(null);
			}

			if (recomputeAll) {
				// A full rebuild clears the whole map; otherwise only the entries of deleted
				// blocks are removed. This happens before the adds, so a directed segment shared
				// with a new block ends up mapped to the new one.
				clear();
			} else {
				for (CEStreetBlock block : blocksAddedToLoopExtractor) {
					for (DirectedSegment b : block.getDirectedSegments()) {
						seg2block.remove(b);
					}
				}
			}

			CEModelUtilities.removeFromOctreeAndVisibility(model, blocksAddedToLoopExtractor, visible);
			CEModelUtilities.addToOctreeAndVisibility(model, reUsed, visible);
			CEModelUtilities.addToOctreeAndVisibility(model, addedBlocks, visible);
			// Kept blocks are put back because a full rebuild cleared the map; putting an existing
			// entry again has no other effect.
			for (CEStreetBlock block : nonSuppressed) {
				add(block);
			}
			for (CEStreetBlock block : reUsed) {
				add(block);
			}
			for (CEStreetBlock block : addedBlocks) {
				add(block);
			}
			for (CEStreetBlock block : reUsed) {
				// A reused block must have been among the deleted candidates and detached above,
				// as the assertion checks.
				assert block.getLayer() == null;
				block.setLayer(layer);
			}

			// Only changed blocks that survived unchanged get their geometry rebuilt and their
			// shapes regenerated; reused and new blocks are generated from scratch.
			Set<CEStreetBlock> futureChanged = new IdentityHashSet<>(changedBlocks);
			futureChanged.retainAll(nonSuppressed);

			for (CEStreetBlock block : futureChanged) {
				block.updateGeometry(dp, connector);
			}
			CEStreetLayer.regenerate(futureChanged, model, visible, generator);
			StreetUtilities.createDerivables(generator, reUsed, layer.getModel(), visible);
			StreetUtilities.createDerivables(generator, addedBlocks, layer.getModel(), visible);

			changeCore.changeOutsideCommit(ChangeCore.Change.TRANSFORMED, layer, futureChanged);

			changeCore.changeOutsideCommit(ChangeCore.Change.ADDED, layer, reUsed);
			changeCore.changeOutsideCommit(ChangeCore.Change.ADDED, layer, addedBlocks);
		}

		private void categorizeBlock(List<DirectedSegment> segs, IFrozenAttributes eval, HashSet<CEStreetBlock> changedBlocks,
				CEStreetLayer layer, List<CEStreetBlock> nonSuppressed, List<CEStreetBlock> reUsed, List<CEStreetBlock> addedBlocks,
				DataProvider dp, Connector connector) {
			// Priority: an unchanged existing block, then a changed block with the same boundary,
			// then a new block.
			final CEStreetBlock existingBlock = findExistingBlock(segs);
			if (existingBlock != null) {
				nonSuppressed.add(existingBlock);
				return;
			}

			final CEStreetBlock reusedBlock = findBlock(segs, changedBlocks);
			if (reusedBlock != null) {
				reUsed.add(reusedBlock);
				return;
			}

			CEStreetBlock block = createBlock(segs, layer, eval, dp, connector);
			addedBlocks.add(block);
		}

		private CEStreetBlock findExistingBlock(List<DirectedSegment> segs) {
			for (DirectedSegment dseg : segs) {
				CEStreetBlock block = get(dseg);
				// List.equals needs the same directed segments in the same order and from the same
				// start, so the same loop listed from a different start does not match.
				if (block != null && segs.equals(block.getDirectedSegments())) {
					return block;
				}
			}
			return null;
		}

		private static CEStreetBlock findBlock(List<DirectedSegment> segs, Set<CEStreetBlock> blocks) {
			for (CEStreetBlock block : blocks) {
				if (segs.equals(block.getDirectedSegments())) {
					return block;
				}
			}
			return null;
		}

		private CEStreetBlock createBlock(List<DirectedSegment> segs, CEStreetLayer layer, IFrozenAttributes eval, DataProvider dp, Connector connector) {
			CEModel model = segs.get(0).seg.getModel();
			CEStreetBlock ret = new CEStreetBlock(segs, model, layer, dp, connector);
			// A block that takes a UUID stored in its nodes is returned as constructed, with no
			// label, seed or shape setting applied here.
			if (!ret.readUUIDFromNodes()) {
				ret.setLabel("Block");
				if (layer.forceBlockShapeCreationMode == ShapeCreationMode.FORCE_OFF) {
					addStandardAttributes(ret, true);
					return ret;
				}

				/* Try to find the best block by searching by having the same directed segment. */
				CEStreetBlock bestBlock = null;
				// Side 0 looks for the block that owned the same directed segment (for example the
				// block a new street splits); side 1 looks across the street. The first hit wins.
				for (int side = 0; side < 2 && bestBlock == null; side++) {
					for (DirectedSegment dseg : ret.getDirectedSegments()) {
						tmpDSeg.set(dseg.seg, side == 0 ? dseg.forward : !dseg.forward);
						bestBlock = get(tmpDSeg);
						if (bestBlock != null) {
							break;
						}
					}
				}
				BrushAttributes attr = BrushCommand.getAttributes(model);

				// With brush settings reuse on, the new block inherits the neighbor's attributes
				// and barycentric coordinates; otherwise it takes the brush's subdivision type,
				// marked as user-set.
				if (attr.generalGroup.reUseSettings && bestBlock != null) {
					CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(bestBlock, ret);
					addStandardAttributes(ret, false);
					copyBarCoords(bestBlock, ret);
					return ret;
				} else {
					model.getAttributeMap().putNoUpdate(ret, "/ce/block/type", attr.blockGenerationGroup.subdivisionType.toString());
					CEModelUtilities.setAttributeSourceNoUpdate(ret, "/ce/block/type", CEObjectAttributeMap.USER_UUID,
							model.getAttributeMap());

					boolean createShape = true;
					// In UNSPECIFIED mode a shape is made only if at least one boundary segment
					// has create-shapes set; FORCE_ON skips this test and keeps createShape true.
					if (layer.forceBlockShapeCreationMode == ShapeCreationMode.UNSPECIFIED) {
						createShape = false;
						for (DirectedSegment dseg : ret.getDirectedSegments()) {
							if (StreetUtilities.getCreateShapes(dseg.seg, eval)) {
								createShape = true;
								break;
							}
						}
					}
					addStandardAttributes(ret, !createShape);
				}
			}
			return ret;
		}

		private static void copyBarCoords(CEStreetBlock source, CEStreetBlock target) {
			ConsistencyUtilities.BarCoords bc = source.getBarCoords();
			if (bc != null) {
				UUID[] nodeUuids = target.computeNodeUuids();
				// When the node UUIDs differ from the source's, the coordinates are converted
				// through the UUIDs the two blocks share.
				if (!ArrayUtilities.equals(nodeUuids, bc.nodeUuids)) {
					bc = bc.convert(bc.compCommonUUIDs(nodeUuids));
				}
				target.setBarCoords(bc);
			}
		}

		public static void addStandardAttributes(CEStreetBlock ret, boolean noShape) {
			GraphOperations.initSeed(ret);
			if (noShape) {
				GraphOperations.enableShapeCreation(ret, false);
			}
		}

		public CEStreetBlock get(DirectedSegment dseg) {
			return seg2block.get(dseg);
		}

		/**
		 * Returns [forward block, backward block], either of which may be null; the shared scratch
		 * key is overwritten between the two lookups.
		 */
		public CEStreetBlock[] get(CEStreetSegment seg) {
			CEStreetBlock[] b = new CEStreetBlock[2];
			b[0] = seg2block.get(tmpdseg.set(seg, true));
			b[1] = seg2block.get(tmpdseg.set(seg, false));
			return b;
		}

		public IdentityHashSet<CEStreetBlock> getAll() {
			return new IdentityHashSet<>(seg2block.values());
		}

		public void getAll(Collection<CEStreetBlock> blocks) {
			blocks.addAll(seg2block.values());
		}

		public void add(CEStreetBlock block) {
			for (DirectedSegment dseg : block.getDirectedSegments()) {
				seg2block.put(dseg, block);
			}
		}

		public void clear() {
			seg2block.clear();
		}

		public void prepareForStorage() {
			for (CEStreetBlock block : getAll()) {
				block.writeUUIDToNodes();
			}
		}

	}

	@Override
	public int getLayerObjectCount() {
		int ret = 0;
		// Counts each object plus its children: a segment with three child derivables adds four.
		for (Object o : getLayerObjects()) {
			if (o instanceof AbstractDerivableSource && ((AbstractDerivableSource) o).getChildren(o) != null) {
				ret += ((AbstractDerivableSource) o).getChildren(o).length;
			}
			ret++;
		}
		return ret;
	}

	private void updateVisibilityUtilities(CEModel model, boolean oldValue, Collection<IC3DObject> before, Collection<IC3DObject> after) {
		// oldValue true means the flag was just turned off, so objects shown before but not after
		// are removed; otherwise newly shown objects are added. Both input collections are
		// modified.
		if (oldValue) {
			CollectionUtilities.removeAll(before, after);
			VisibilityUtilities.remove(model, before);
		} else {
			CollectionUtilities.removeAll(after, before);
			VisibilityUtilities.add(model, after);
		}
		if (model.getUI() != null) {
			model.getUI().getScene().redrawViews();
		}
	}

	@Override
	public boolean computeObjectVisibility(IDerivableSource obj) {
		// An object whose container is a sublayer adapter of another layer is never shown by this
		// layer.
		if (obj.getContainer() instanceof CELayer.ISublayerWorkbenchAdapter
				&& ((CELayer.ISublayerWorkbenchAdapter) obj.getContainer()).getLayer() != this) {
			return false;
		}
		// Blocks follow the block flag, nodes and segments follow the network flag, and any other
		// object depends only on whether the layer is displayed.
		if (obj instanceof CEStreetBlock) {
			if (getShowBlocks() && hasToBeDisplayed()) {
				return true;
			}
			return false;
		} else if (obj instanceof CEStreetNode) {
			if (getShowNetwork() && hasToBeDisplayed()) {
				return true;
			}
			return false;
		} else if (obj instanceof CEStreetSegment) {
			if (getShowNetwork() && hasToBeDisplayed()) {
				return true;
			}
			return false;
		}
		return hasToBeDisplayed();
	}

	/**
	 * Returns wether new elements can be added to the layer or not.
	 * 
	 * @return <code>true</code> if the layer is displayed, not locked and
	 *         shows the network
	 */
	@Override
	public boolean canAddElements() {
		return hasToBeDisplayed() && !getGroupHierarchyLockState() && getShowNetwork();
	}

	@Override
	public String getTypeLabel() {
		return I18N.STREET_LAYER.value();
	}

	public void addAttributePatch(IAttributePatcher patch) {
		if (attrPatches != null)
			attrPatches.add(patch);
	}

	public void patchAttributes(CEObjectAttributeMap attributeMap) {
		if (attrPatches == null || attrPatches.isEmpty())
			return;
		for (IAttributePatcher patcher : attrPatches) {
			patcher.patch(attributeMap);
		}
		attrPatches = null;
	}

	public void captureAttributes() {
		attrPatches = new ArrayList<>();
	}

	/**
	 * Returns the old value so a caller can restore it after a temporary change.
	 */
	public boolean setAllowCulDeSac(boolean allow) {
		boolean old = allowCulDeSac;
		allowCulDeSac = allow;
		return old;
	}

	public boolean allowCulDeSac() {
		return allowCulDeSac;
	}

	@Override
	public void handleLegacyAttributes(CEModelProvider provider) {
		// Cul-de-sacs are disallowed for models at or after the checked version; older models also
		// get the freeway radius conversion.
		if (provider.isNewerThanOrEqual(getModel(), 2022, 1)) {
			setAllowCulDeSac(false);
		}
		if (provider.isOlderThan(getModel(), 2023, 0)) {
			convertLegacyFreewayMinArcRadius();
		}
	}

	/**
	 * For freeway nodes with at least three wide segments, a radius that is user-set or default is
	 * divided by three (30 becomes 10). A default value is then marked user-set so the default
	 * does not replace the converted value; values from other sources are left alone.
	 */
	private void convertLegacyFreewayMinArcRadius() {
		CEObjectAttributeMap attr = getModel().getAttributeMap();
		FrozenAttributes eval = new FrozenAttributes(getModel());
		for (CEStreetNode node : getNodes()) {
			if (StreetUtilities.getType(node) != TransitionGenerator.TransitionContext.NodeType.FREEWAY) {
				continue;
			}
			if (isLinkOrEnd(node, eval)) {
				continue;
			}
			UUID uuid = CEModelUtilities.getAttributeSource(node, "/ce/crossing/minArcRadius", attr);
			if (!CEObjectAttributeMap.isUser(uuid) && !CEObjectAttributeMap.isDefault(uuid)) {
				continue;
			}
			attr.putNoUpdate(node, "/ce/crossing/minArcRadius", StreetUtilities.getMinArcRadius(node) / 3f);
			if (CEObjectAttributeMap.isDefault(uuid)) {
				CEModelUtilities.setAttributeSourceNoUpdate(node, "/ce/crossing/minArcRadius", CEObjectAttributeMap.USER_UUID, attr);
			}
		}
	}

	private boolean isLinkOrEnd(CEStreetNode node, FrozenAttributes eval) {
		Map<CEStreetNode, List<CEStreetSegment>> node2Seg = getGraphContext()._getNode2Seg();
		List<CEStreetSegment> segs = node2Seg.get(node);
		// Fewer than three segments counts as a link or end. With more, the node is a real
		// junction only once a third segment of positive total width is seen: widths 10, 0, 8, 12
		// return false at the fourth segment, while 10, 0, 8 return true.
		if (segs.size() < 3) {
			return true;
		}
		int segCount = 0;
		for (CEStreetSegment seg : segs) {
			if (StreetUtilities.getTotalWidth(seg, eval) > 0 && ++segCount > 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared polyline buffer with MAX_NUM_POINTS points, overwritten by every call that
	 * tessellates a segment into it.
	 */
	static final float[][] tmpPolyline = new float[TransitionUtilities.MAX_NUM_POINTS][3];

	/**
	 * Inner class that reads the layer's edges and node map. It keeps an octree of segments and
	 * the over/under relations found by intersecting them.
	 */
	class CrossingStreetContainer {
		/**
		 * stores CEStreetSegment
		 */
		C3DObjectSet octree = new C3DObjectSet();
		/**
		 * All segments that are over others. This sub-set of segments have to
		 * be analyzed and clipped for block creation.
		 */
		Set<CEStreetSegment> tops = new IdentityHashSet<>();

		/**
		 * Maps from a segment (as bottom) to all segments which are above.
		 */
		MultiMapSet<CEStreetSegment, CEStreetSegment> bottomSegToTop = new MultiMapSet<>();
		/**
		 * Maps from a segment (as top) to all segments which are below.
		 */
		MultiMapSet<CEStreetSegment, CEStreetSegment> topSegToBottom = new MultiMapSet<>();

		/**
		 * Minimum height difference that decides which segment is on top; a gap of 0.005 records
		 * no relation.
		 */
		final float tol = 0.01f;

		public void add(Collection<CEStreetSegment> toAdd, GraphCleanupState.CenterCubicFactory cubicFactory) {

			// Cubics are created for the whole batch before any segment enters the octree, so
			// intersection sees up-to-date curves.
			for (CEStreetSegment seg : toAdd) {
				cubicFactory.create(seg);
			}
			octree.addAll(toAdd);

			SortedFloatMap<CEStreetSegment> segs = new SortedFloatMap<>();
			SortedFloatMap<StreetGeometryUtilities.TwoPoints> cross = new SortedFloatMap<>();
			int tooMany = 0;
			for (CEStreetSegment seg : toAdd) {
				int edges = GraphAlgorithms.segment2Polyline(seg, 0f, 0f, tmpPolyline, GraphAlgorithms.CubicType.OFFSET);
				try {
					// Each segment is tested against everything in the octree, including the rest
					// of the batch. Segments with too many crossings are skipped and counted, then
					// reported in a single log line.
					GraphAlgorithms.intersect(seg, tmpPolyline, edges, 0f, Float.MAX_VALUE, octree, getGraphContext()._getNode2Seg(), segs,
							cross, false, GraphAlgorithms.CubicType.OFFSET);
				} catch (GraphAlgorithms.TooManySegmentsCrossingException e) {
					tooMany++;
					continue;
				}

				for (float pos : cross.keySet()) {
					StreetGeometryUtilities.TwoPoints tp = cross.get(pos);
					CEStreetSegment sf = segs.get(pos);
					// Index 1 of a crossing point is its height. The segment found higher at the
					// crossing becomes a top, and both maps record the pair.
					if (tp.pointA[1] > tp.pointB[1] + tol) { // segmentA top over B
						tops.add(seg);
						bottomSegToTop.put(sf, seg);
						topSegToBottom.put(seg, sf);
					} else if (tp.pointB[1] > tp.pointA[1] + tol) { // segmentB top over A
						tops.add(sf);
						bottomSegToTop.put(seg, sf);
						topSegToBottom.put(sf, seg);
					}
				}
				// Crossing points are per segment, so the map is emptied before the next segment.
				cross.clear();
			}
			if (tooMany > 0) {
				Activator.getDefault().log.severe(tooMany
						+ " streets contain too many crossings, run cleanup tool manually or in importer");
			}
		}

		public void changed(Set<CEStreetSegment> changed, GraphCleanupState.CenterCubicFactory cubicFactory) {
			if (changed.isEmpty())
				return;
			// emulate change as add and remove so that cubic was updated properly
			remove(changed, cubicFactory);
			add(changed, cubicFactory);
		}

		public void remove(Collection<CEStreetSegment> toRemove, GraphCleanupState.CenterCubicFactory cubicFactory) {
			octree.removeAll(toRemove);
			Set<CEStreetSegment> reCrossing = new IdentityHashSet<>();
			for (CEStreetSegment seg : toRemove) {
				tops.remove(seg);
				// Tops above a removed segment stay unless removed too, but their relations must
				// be rebuilt, so they are re-added below; links to bottoms are only unlinked.
				for (CEStreetSegment bSeg : bottomSegToTop.get(seg)) {
					if (!toRemove.contains(bSeg)) {
						reCrossing.add(bSeg);
					}
					topSegToBottom.remove(bSeg, seg);
				}
				bottomSegToTop.removeKey(seg);
				for (CEStreetSegment tSeg : topSegToBottom.get(seg)) {
					bottomSegToTop.remove(tSeg, seg);
				}
				topSegToBottom.removeKey(seg);
			}
			// Surviving tops leave the octree and the top set before add() intersects them again
			// from scratch.
			octree.removeAll(reCrossing);
			tops.removeAll(reCrossing);
			add(reCrossing, cubicFactory);
		}

		public void getExcludedNodes(MultiMapSet<CEStreetNode, CEStreetSegment> nodes, Set<CEStreetSegment> allExcludedSegs) {
			IdentityHashSet<CEStreetSegment> all = new IdentityHashSet<>(getEdges());
			for (CEStreetSegment seg : tops) {
				ArrayList<AbstractDerivableSource> list = new ArrayList<>();
				// The list alternates segments and nodes, which is why index 1 and index size-2
				// are cast to nodes when finding the two street ends.
				ContiguousStreetAlgo.addContiguousEdges(seg, all, list, getGraphContext()._getNode2Seg());
				if (list.isEmpty())
					continue;
				CEStreetNode start;
				CEStreetNode end;
				if (list.size() == 1) {
					CEStreetSegment singleSeg = (CEStreetSegment) list.get(0);
					start = singleSeg.getNode0();
					end = singleSeg.getNode1();
				} else {
					start = ((CEStreetSegment) list.get(0)).getOtherNode((CEStreetNode) list.get(1));
					end = ((CEStreetSegment) list.get(list.size() - 1)).getOtherNode((CEStreetNode) list.get(list.size() - 2));
				}
				// Each end node of a crossing street is mapped to the segment that ends there, and
				// every segment of the street is excluded.
				nodes.put(start, (CEStreetSegment) list.get(0));
				nodes.put(end, (CEStreetSegment) list.get(list.size() - 1));
				for (AbstractDerivableSource ads : list) {
					if (ads instanceof CEStreetSegment) {
						allExcludedSegs.add((CEStreetSegment) ads);
					}
				}
			}
		}

		public void clear() {
			// The octree is replaced rather than emptied.
			octree = new C3DObjectSet();
			tops.clear();
			bottomSegToTop.clear();
			topSegToBottom.clear();
		}

		public void doRelocate() {
			octree.updateAll();
		}
	}

	/**
	 * Batches changes between commits: nodes and segments to regenerate, and blocks whose
	 * properties changed; addChange reports whether anything new was recorded.
	 */
	private static class BlockChangeUnit implements IChangeUnit<CEModel> {
		final CEStreetLayer layer;
		private Set<AbstractDerivableSource> changedNodesAndSegs = new IdentityHashSet<>();
		private Set<CEStreetBlock> blocksPropertyChanged = new IdentityHashSet<>();

		public BlockChangeUnit(CEStreetLayer layer) {
			this.layer = layer;
		}

		@Override
		public boolean addChange(ChangeCore.Change kind, CEModel model, Object container, Collection<?> elements) {
			// Only changes addressed to this layer as container are accepted.
			if (container != layer) {
				return false;
			}

			if (model.getUI() != null) {
				for (IC3DRenderHost host : model.getUI().getScene().getAttachedRenderHosts()) {
					C3DContext c3dContext = host.getC3DContext();
					// Nothing is recorded while any attached view has a big drag in progress.
					if (c3dContext.doingBigDrag) {
						return false;
					}
				}
			}

			boolean anythingChanged = false;
			boolean generatorPropertyChanged = false;
			if (kind == ChangeCore.Change.PROPERTY_CHANGED) {
				for (Object obj : elements) {
					// A change of the layer's function attribute marks every node, segment and
					// block for regeneration.
					if (layer.getFunctionAttribute() == obj) {
						generatorPropertyChanged = true;
						break;
					}
				}
			}
			if (generatorPropertyChanged) {
				changedNodesAndSegs.addAll(layer.getNodes());
				changedNodesAndSegs.addAll(layer.getEdges());
				blocksPropertyChanged.addAll(layer.getAllBlocks());
				anythingChanged = true;
			}
			// Blocks are recorded only on property changes. Pre-delete drops pending entries so
			// commit never touches objects about to be deleted.
			if (kind != ChangeCore.Change.PRE_DELETE) {
				for (Object obj : elements) {
					if (obj instanceof CEStreetSegment || obj instanceof CEStreetNode) {
						anythingChanged |= changedNodesAndSegs.add((AbstractDerivableSource) obj);
					} else if (obj instanceof CEStreetBlock) {
						if (kind == ChangeCore.Change.PROPERTY_CHANGED) {
							anythingChanged |= blocksPropertyChanged.add((CEStreetBlock) obj);
						}
					}
				}
			} else {
				changedNodesAndSegs.removeAll(elements);
				blocksPropertyChanged.removeAll(elements);
			}
			return anythingChanged;
		}

		/**
		 * Static scratch set shared by all instances; it is cleared at the start of each commit.
		 */
		private static final IdentityHashSet<CEStreetNode> tmpNodes = new IdentityHashSet<>();

		@Override
		public void commitChanges() {
			IdentityHashSet<IDerivableSource> affected = new IdentityHashSet<>();

			final Set<CEStreetBlock> changedBlocks = new IdentityHashSet<CEStreetBlock>();
			final Set<CEStreetSegment> changedSegs = new IdentityHashSet<CEStreetSegment>();

			Set<CEStreetBlock> modifiedPropertyBlocks = new IdentityHashSet<CEStreetBlock>(blocksPropertyChanged);
			final GraphUtilities.GraphContext graph = layer.getGraphContext();
			Map<CEStreetNode, List<CEStreetSegment>> node2Seg = layer.getGraphContext()._getNode2Seg();
			tmpNodes.clear();

			for (AbstractDerivableSource ads : changedNodesAndSegs) {
				if (ads instanceof CEStreetSegment) {
					CEStreetSegment seg = (CEStreetSegment) ads;
					// Segments and nodes that have left the graph since they were recorded are
					// skipped.
					if (graph.hasStreet(seg)) {
						tmpNodes.add(seg.getNode0());
						tmpNodes.add(seg.getNode1());
						changedSegs.add(seg);
					}

				} else if (ads instanceof CEStreetNode) {
					if (node2Seg.containsKey(ads)) {
						tmpNodes.add((CEStreetNode) ads);
						changedSegs.addAll(node2Seg.get(ads));
					}
				}
			}

			// Every segment at a touched node is regenerated, and its blocks go through
			// updateBlocks; they are taken out of the property-only set so they are not
			// regenerated twice.
			for (CEStreetNode node : tmpNodes) {
				List<CEStreetSegment> segs = node2Seg.get(node);
				CollectionUtilities.addAll(affected, segs);
				for (CEStreetSegment seg : segs) {
					for (CEStreetBlock b : seg.getBlocks()) {
						if (b != null) {
							changedBlocks.add(b);
							modifiedPropertyBlocks.remove(b);
						}
					}
				}
			}
			CollectionUtilities.addAll(affected, tmpNodes);
			// Pending sets are cleared before the deferred work runs, so changes arriving during
			// it start a new batch.
			blocksPropertyChanged.clear();
			changedNodesAndSegs.clear();
			final CEModel model = layer.getModel();
			model.getChangeCore().runOutsideCommit(new Runnable() {
				@Override
				public void run() {
					try {
						CachedDataProvider dp = new CachedDataProvider(layer, model);
						CubicConnector connector = new CubicConnector();
						DynamicShapeGenerator generator = new DynamicShapeGenerator(dp, connector, model, true);
						// update list of overcrossing segs.
						layer.crossingStreetContainer.changed(changedSegs, new GraphCleanupState.CenterCubicFactory(dp));
						if (!affected.isEmpty()) {
							// Changed segments are passed as added, so fewer than 70 of them give
							// a partial block update.
							layer.updateBlocks(new HashSet<>(changedBlocks), generator, dp, connector, changedSegs,
									Collections.emptySet());
						}
						final boolean networkVisible = layer.isVisible() && layer.getShowNetwork();
						regenerate(affected, model, networkVisible, generator);
						final boolean blocksVisible = layer.isVisible() && layer.getShowBlocks();
						if (blocksVisible) {
							model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, changedBlocks);
						}
						regenerate(modifiedPropertyBlocks, model, blocksVisible, generator);
					} catch (Throwable e) {
						log.severe("Internal State Corrupted in Street status");
						layer.invalidateNode2Seg();
						layer.getGraphContext();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Read by createBlock when it sets shape creation on new blocks.
	 */
	public enum ShapeCreationMode {
		UNSPECIFIED,
		FORCE_ON,
		FORCE_OFF,
	}

}
