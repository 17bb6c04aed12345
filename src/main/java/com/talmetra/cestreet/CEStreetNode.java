package com.talmetra.cestreet;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cestreet.command.ReevaluateShapeAttributesCommand;
import com.talmetra.cestreet.inspectors.NodeTessellationAttributeSourceList;
import com.talmetra.cestreet.inspectors.SegmentTessellationAttributeSourceList;
import com.talmetra.cga.Derivable;
import com.talmetra.cga.IAssignRulesToSourceMarker;
import com.talmetra.cga.IShapeSourceProvider;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.IAssociatedObjectProvider;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DIsolationExpandable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.math.Vector3Df;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public class CEStreetNode
  extends CEGraphNode
  implements 
      ITypeLabelProvider,
      IAttributeSourceProvider,
      IAssignRulesToSourceMarker,
      IC3DIsolationExpandable,
      IShapeSourceProvider,
      IAssociatedObjectProvider,
      IPromoteToDerivableSource,
      IC3DBufferObject.IAdditionalUpdateObjects 
{ 
  /**
   * Crossing attribute keys all share the "/ce/crossing/" prefix returned by getShapeSourcePrefix;
   * setObjectSource relies on that prefix when it strips keys.
   */
  public static final String
    AB_SHAPE_CREATION = "/ce/crossing/shapeCreation",
    AS_TYPE           = "/ce/crossing/type",
    AF_PRECISION      = "/ce/crossing/precision",
    AF_MIN_ARC_RAD    = "/ce/crossing/minArcRadius",
    AS_CORNER_STYLE   = "/ce/crossing/cornerStyle",
    AF_ANGLE_THRESHOLD= "/ce/crossing/angleThreshold" ; 

  public static final String DEFAULT_NAME = "Node";
  
  @CEMember
  private UUID[] blockIds;
  
  private boolean disposed;

  private IDerivable[] derivables;
  private IDerivable[] derivablesNoTransient;
  private Derivable transientDerivable;

  private Vector3Df offsetCenter;
  

  //******************************* Constructor *******************************
  
  /**
   * Constructor
   * @param journal the journal
   */
  public CEStreetNode(CEJournal journal)
  {
    super(journal);
  }

  /**
   * Constructor
   * @param model model
   * @param position position of the geometry
   */
  public CEStreetNode(CEModel model, float[] position)
  {
    super(model, position);
  } 
  
  /**
   * Construct a CEStreetNode in the given model with the given (x, y, z) position.
   * 
   * @param model the model
   * @param x the x position
   * @param y the y position
   * @param z the z position 
   */
  public CEStreetNode(CEModel model, float x, float y, float z)
  {
    this(model, new float[] {x, y, z});
  }
  
  //******************************* Methods ***********************************

    public void dispose()
    {       
      // Dispose is idempotent; a second call returns before touching the transient derivable or
      // the superclass.
      if (isDisposed())
      {
        return;
      }
      
      if(transientDerivable != null)
      {
        transientDerivable.dispose();
        transientDerivable = null;
      }
      
      // The flag is set before super.dispose so that any isDisposed check made during superclass
      // teardown already sees true.
      disposed = true;
      
      super.dispose();
    }
  
    /**
     * @return true if the node is disposed
     */
    public boolean isDisposed()
    {
      return disposed;
    }
    
  
  /**
   * Does this node have an automatically generated name?
   * @return true if this node has a standard name
   */
  public boolean hasStandardName()
  {
    // A standard name has exactly two space-separated parts with DEFAULT_NAME first, so "Node 12"
    // matches while "Node" or "My Node 3" does not.
    String []parts = TextUtilities.split(this.getLabel(), ' ');
    if (parts.length != 2)
      return false;
    
    return parts[0].equals(DEFAULT_NAME);     
  }
  
  //==============
  // Display type
  //===============  
    @Override
    public String getTypeLabel()
    {
      return I18N.NODE.value();
    }

    public Image getTypeImage(ITypeLabelProvider.ImageSize size)
    {
      return ImageRegistry.getPluginImage(Activator.ID, size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? 
          "/icons/objects/CE-sceneEditor-node.svg" :
          "/icons/objects/CE-inspector-node.svg");
    }
  
    public float getTypeSortKey()
    {
      return 4000;
    }
    
    
  //==================
  // @Override CEGraphNode
  //==================
  
  /* (non-Javadoc)
   * @see com.talmetra.cemodel.CEGraphNode#getLayer()
   */
  @Override
  public CEStreetLayer getLayer()
  {
    return (CEStreetLayer)super.getLayer();
  }
  
//==================
// @Override IAttributeSourceProvider
//==================

  public int getNumAttributeLists()
  {
    return 1;
  }

  public NodeTessellationAttributeSourceList getAttributeList(int which)
  {
    return getAttributeListForInspector(which).filtered;
  }
  
  /**
   * @param which which key
   * @return the list
   */
  public NodeTessellationAttributeSourceList getAttributeListForInspector(int which)
  {
    // Sidewalk list indices reuse the segment enum ordinals, so the inspector shows no sidewalk
    // width for nodes at those indices.
    if (which == SegmentTessellationAttributeSourceList.SegmentAttrs.BOTH_SIDEWALKS.ordinal() ||
        which == SegmentTessellationAttributeSourceList.SegmentAttrs.LEFT_SIDEWALK.ordinal() ||
        which == SegmentTessellationAttributeSourceList.SegmentAttrs.RIGHT_SIDEWALK.ordinal())
    {
      return NodeTessellationAttributeSourceList.getNoSidewalkWidth();
    }
        
    TransitionGenerator.TransitionContext.NodeType type = StreetUtilities.getType(this);
    // With no type set on the node, the model's default node type is used, and CROSSING is the
    // fallback when that string is not a known NodeType.
    if (type == null) // from default
    {
      type = EnumUtilities.valueOfToString(TransitionGenerator.TransitionContext.NodeType.class, this.getModel().getDefaultNodeType(), TransitionGenerator.TransitionContext.NodeType.CROSSING);
    }

    switch (type)
    {
    case FREEWAY:
      return NodeTessellationAttributeSourceList.getDefaultFreeway();
    case ROUNDABOUT:
      return NodeTessellationAttributeSourceList.getDefaultRoundabout();
    case CROSSING:
    default:
      return NodeTessellationAttributeSourceList.getDefaultCrossing();
    }
  }

  public String getAttributeListLabel(int which)
  {
    if (which == SegmentTessellationAttributeSourceList.SegmentAttrs.BOTH_SIDEWALKS.ordinal() ||
        which == SegmentTessellationAttributeSourceList.SegmentAttrs.LEFT_SIDEWALK.ordinal() ||
        which == SegmentTessellationAttributeSourceList.SegmentAttrs.RIGHT_SIDEWALK.ordinal())
    {
      return I18N.SIDEWALK_PARAMETERS.value();
    }
    
    return I18N.NODE_PARAMETERS.value();
  }
  
  
  //==================
  // @Override CETreeNode
  //==================
  
    @Override
    public Object[] getChildren(Object oClass)
    {
      // Only non-transient derivables are shown as tree children; a null array becomes an empty
      // array so callers need no null check.
      Object[] children = this.getDerivables(false);
      
      if (children == null)
      {
        children = ClassUtilities.EMPTY_ObjectA;
      }
      else
      {
        StreetUtilities.setTypeLabels(this, children);
      }
      
      
      return children;
    }

    
  //==================
  // @Override ISourceDerivableProvider
  //==================
    
  /**
   * Access to derivables of this node.
   * 
   * @param withTransient include transient derivables
   * @return list of the derivables at this node
   */
  public IDerivable[] getDerivables(boolean withTransient)
  {
    return withTransient ? this.derivables : this.derivablesNoTransient;
  }
  
  /**
   * Update the derivables.
   * @param derivables derivables
   */
  public void setDerivables(IDerivable[] derivables)
  {
    // Both arrays are replaced together and the cached bounding box is reset, because
    // getBoundingBox unions the derivables' boxes.
    this.derivables = derivables;
    this.derivablesNoTransient = StreetUtilities.derivablesWithoutTransients(derivables);
    this.resetBoundingBox();
  }
  
  //===============
  //  Block Ids
  //===============

  /**
   * Forget our blocks, because they obviously are in need of construction.
   */
  public void clearBlockIds()
  {
    this.blockIds = null;
  }
  
  /**
   * Add the blockId to our set of associated blocks.
   * @param blockId ID to add
   */
  public void addBlockId(UUID blockId)
  {
    // A null blockIds means the blocks still need building, so the first add creates a one-element
    // array instead of appending.
    this.blockIds = (null == this.blockIds) ? new UUID[] { blockId } : ArrayUtilities.append(this.blockIds, blockId);
  }
  
  /**
   * @return array of UUID for blocks incident to this node, or null if unassigned (which implies it needs blocks built)
   */
  public UUID[] getBlockIds()
  {
    return this.blockIds;
  }
  
  //===============
  // MigrateToVersion
  //===============
  
  /**
   * Handle legacy attribute remapping
   */
  public void handleLegacyAttributes()
  {
    CEObjectAttributeMap map = this.getModel().getAttributeMap();
    
    // Models older than 2010.1 get shape creation forced off and marked as user-set.
    if (CEModelProvider.getDefault().isOlderThan(this.getModel(), 2010, 1))
    {
      map.putNoUpdate(this, AB_SHAPE_CREATION, false);
      CEModelUtilities.setAttributeSourceNoUpdate(this, AB_SHAPE_CREATION, CEObjectAttributeMap.USER_UUID, map);
      
      this.setObjectSource(AB_SHAPE_CREATION);
    }
    
    // For models older than 2013.1 a missing type defaults to CROSSING, and the old minAngle float
    // is moved to angleThreshold and then removed.
    if (CEModelProvider.getDefault().isOlderThan(this.getModel(), 2013, 1))
    {
      if(!map.hasValue(CGABackendInfo.SimpleType.STR, this, AS_TYPE))
      {
        map.putNoUpdate(this, AS_TYPE, TransitionGenerator.TransitionContext.NodeType.CROSSING.toString());
        CEModelUtilities.setAttributeSourceNoUpdate(this, AS_TYPE, CEObjectAttributeMap.USER_UUID, map);
      }
      
      final String AF_MIN_ANGLE = "/ce/crossing/minAngle";
      if(map.hasValue(CGABackendInfo.SimpleType.FLOAT, this, AF_MIN_ANGLE))
      {
        map.putNoUpdate(this, AF_ANGLE_THRESHOLD, map.getFloat(this, AF_MIN_ANGLE).doubleValue());
        CEModelUtilities.setAttributeSourceNoUpdate(this, AF_ANGLE_THRESHOLD, CEObjectAttributeMap.USER_UUID, map);
        map.removeNoUpdate(this, AF_MIN_ANGLE);
      }

    }
  }
  
  //===================
  //
  //===================
  
  /**
   * Create a non-attached copy at same location
   * @return copy
   */
  public CEStreetNode copy()
  {
    return GraphOperations.createNode(this.getModel(), this.getPosition().clone(), this.getLabel());
  }
  
  //========================
  // IAttributeSourceProvider
  //========================
  private void setObjectSource(String key)
  {
    CEObjectAttributeMap map = this.getModel().getAttributeMap();

    // The lookup uses the key with "/ce/crossing/" removed, so "/ce/crossing/shapeCreation" is
    // checked as "shapeCreation".
    if (map.hasValue(CGABackendInfo.SimpleType.FLOAT, this, key.substring("/ce/crossing/".length())))
    {
      CEModelUtilities.setAttributeSourceNoUpdate(this, key, CEObjectAttributeMap.OBJECT_UUID, map);
    }
  }
  
  /**
   * @param o the object
   * @return the image descriptor of a node
   */
  public ImageDescriptor getImageDescriptor(Object o)
  {
    return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/objects/CE-sceneEditor-node.svg");
  }
  
  //================
  // @Override IShapeSourceProvider
  //================

  /**
   * Get the shape source prefix.
   * 
   * @return the prefix
   * @see com.talmetra.cga.IShapeSourceProvider#getShapeSourcePrefix()
   */
  public String getShapeSourcePrefix()
  {
    return "/ce/crossing/";
  }
  
  //==========================
  // @Override IAssociatedObjectProvider
  //==========================
  
  /**
   * Provide associated objects for this street node. In order to handle any derivative objects,
   * we expand the immediate derivables and get any objects for which we are a contributor
   * (i.e. our domain is incorporated in them).
   * 
   * @param holder container to add objects to
   */
  public void getAssociatedObjects(Collection<Object> holder)
  {
    // validate assumption
    holder.remove(this);
    
    // Null derivables means nothing has been generated yet; an empty array means generation
    // produced nothing, and the transient derivable is used instead.
    if(this.derivables == null)
    {
      return;
    }
    
    if(this.derivables.length == 0)
    {
      holder.add(this.getTransientDerivable());
    }
    else
    {
      // Can assume we can get to the model through the derivable

      CEObjectAttributeMap map = ((Derivable)derivables[0]).getModel().getAttributeMap();
      final String ROUNDABOUT = TransitionGenerator.TransitionContext.NodeType.ROUNDABOUT.toString();
      final String FREEWAY = TransitionGenerator.TransitionContext.NodeType.FREEWAY.toString();
      
      // Find the highest priority falback derivable.

      
      for(IDerivable derivable : derivables)
      {
        // The first roundabout or freeway derivable wins; when there is none, the first derivable
        // is used.
        final String shapeType = ReevaluateShapeAttributesCommand.getShapeType(derivable, map);
        if (ROUNDABOUT.equals(shapeType) || FREEWAY.equals(shapeType))
        {
          holder.add(derivable);
          StreetUtilities.addDerivationContext(derivable, holder);
          return;
        }
      }
      
      // Fallback for smart and default crossings.
      holder.add(derivables[0]);
      StreetUtilities.addDerivationContext(derivables[0], holder);
    }
  }
  
  //======================
  // @Override IPromoteToDerivableSource
  //======================
  /**
   * The node itself is promoted as the derivable source.
   */
  public Object tryPromoteToDerivableSource()
  {
      return this;
  }
  
  /**
   * Created lazily once and reused until dispose releases it.
   */
  Derivable getTransientDerivable()
  {
    if(this.transientDerivable == null)
    {
      this.transientDerivable = Derivable.createTransient(
          this, 
          StreetUtilities.getTypeLabel(CEStreetShape.StreetType.Junction));
    }
    
    return this.transientDerivable;
  }
  
  /**
   * Move the attributes for this node up one index starting and including the specified index,
   * ending with the maximum specified.
   * 
   * @param startIdx   index to start from
   * @param maxIdx     one past the last index
   */
  public void shiftAttributes(int startIdx, int maxIdx)
  {
    // The loop runs from the top index downward so that each move goes into a slot that has
    // already been vacated. With startIdx 1 and maxIdx 4, it moves index 2 to 3, then 1 to 2.
    for (int getIdx = maxIdx; --getIdx > startIdx; /* empty */)
    {
      this.getModel().getAttributeMap().moveAttributes(this.getUUID(), getIdx-1, this.getUUID(), getIdx);
    }    
  }
  
  /**
   * @return number of segments attached to this node
   */
  public int getValency()
  {
    // The valency is the size of this node's entry in the node-to-segment map.
    return this.getLayer().getGraphContext()._getNode2Seg().get(this).size();
  }
  
  /////////////////////////////
  // Isolatable
  ///////////////////////////
  
  public Vector3Df getSamplingPosXZ()
  {
    return this.getBoundingBox().getCenter();
  }

  /**
   * Get the collection of objects (segments, blocks, and intersections) linked by this one.
   * 
   * @param change type of change
   * @param bufferObjects collection to add objects to 
   */
  public void addUpdateObjects(ChangeCore.Change change, Set<IC3DBufferObject> bufferObjects)
  {
    // For anything but a property change, only a transform adds the node itself; a property change
    // instead adds every buffer object reachable through adjacent segments.
    if (change != ChangeCore.Change.PROPERTY_CHANGED)
    {
      if (change == ChangeCore.Change.TRANSFORMED || change == ChangeCore.Change.PROPERTY_CHANGED)
      {
        ((Set) bufferObjects).add(this);
      }
      return;
    }

    CEStreetLayer layer = this.getLayer();
    if (layer == null)
    {
      return;
    }

    Set<IDerivableSource> derivableSet = new IdentityHashSet<IDerivableSource>();

    GraphUtilities.expand(Collections.singleton(this), layer.getGraphContext()._getNode2Seg(), derivableSet);

    for (IDerivableSource derivable : derivableSet)
    {
      if (derivable instanceof IC3DBufferObject)
      {
        bufferObjects.add((IC3DBufferObject) derivable);
      }
    }
  }
  
  public C3DBoundingBox getBoundingBox()
  {
    // The box is cached until resetBoundingBox clears it, and it covers the node position plus all
    // derivables, transient ones included.
    if (this.bb == null)
    {
      bb = new C3DBoundingBox();
      bb.add(this.getPosition());
      if(this.derivables != null && this.derivables.length > 0)
      {
        for (IDerivable derivable : this.derivables)
        {
          bb.add(derivable.getBoundingBox());
        }
      }
    }
    
    return this.bb;
  }
  
  /**
   * Set the offset center of this node
   * 
   * @param offsetCenter
   */
  public void setOffsetCenter(Vector3Df offsetCenter)
  {
    this.offsetCenter = offsetCenter;
  }
  
  /**
   * Get the offset center of this node
   * 
   * @return the offsetCenetr
   */
  public Vector3Df getOffsetCenter()
  {
    return this.offsetCenter;
  }

  /**
   * Relocate this node. Shift the derivables too.
   * 
   * @param deltaX   X displacement
   * @param deltaY   Y displacement
   * @param deltaZ   Z displacement
   */
  public void relocate(double deltaX, double deltaY, double deltaZ)
  {
    super.relocate(deltaX, deltaY, deltaZ);
    
    if(this.derivables != null)
    {
      for (IDerivable derivable : this.derivables)
      {
        derivable.relocate(deltaX, deltaY, deltaZ);
      }
    }
    
    // The offset center is shifted in place, so any holder of the same vector sees the move.
    if(this.offsetCenter != null)
    {
      this.offsetCenter.c[0] += deltaX;
      this.offsetCenter.c[1] += deltaY;
      this.offsetCenter.c[2] += deltaZ;

    }
  }
  
  /**
   * Update the node. Clear the offset center.
   * 
   * @param newPosition   new position
   */

  public void updateVertices(float[] newPosition, int index)
  {
    super.updateVertices(newPosition, index);
    // Moving the node invalidates its offset center and the cached cubics of every attached
    // segment; the graph context is then told about the move.
    this.offsetCenter = null;
    if (this.getLayer() != null)
    {
      for (CEStreetSegment seg : this.getLayer().getGraphContext()._getNode2Seg().get(this))
      {
        seg.setCenterCubic(null);
        seg.setOffsetCubic(null);
      }
      this.getLayer().getGraphContext().moved(this);
    }
  }
  
  /**
   * Get the objects for isolation expand.
   */
  public void isolationExpand(Set<IC3DObject> isoExpandSet)
  {
    StreetUtilities.addAssociatedObjects(this, isoExpandSet);
  }

  public Iterator<Object> scriptObjectIterator()
  {
    List<Object> iterObjects = new ArrayList<Object>();

    if (this.getDerivables(false) != null)
    {
      for (IDerivable der : this.getDerivables(false))
      {
        iterObjects.add(der);
      }
    }

    // Get segments.
    List<CEStreetSegment> segs = this.getLayer().getGraphContext()._getNode2Seg().get(this);
    for (CEStreetSegment seg : segs)
    {
      // Add Segment
      iterObjects.add(seg);

      // Add Blocks
      CEStreetBlock[] blocks = this.getLayer().getBlocks(seg);
      for (CEStreetBlock block : blocks)
      {
        // A block shared by several segments is listed only once.
        if (!iterObjects.contains(block))
        {
          iterObjects.add(block);
        }
      }
    }

    return iterObjects.iterator();
  }  
  
}
