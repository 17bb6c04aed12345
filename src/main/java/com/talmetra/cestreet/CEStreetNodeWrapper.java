package com.talmetra.cestreet;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.geometry.streets.IAttributePatcher;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class provides to the graph context the capability to add attribute patches to objects.
 *
 */
public class CEStreetNodeWrapper implements IAttributePatcher
{
  private final CEStreetNode node;
  private final IFrozenAttributes attr;
  private final Map<String, Object> values = new HashMap<String, Object>();
  private final boolean allowCulDeSac;
  
  public CEStreetNodeWrapper(CEStreetNode node, CEStreetLayer defaultLayer, IFrozenAttributes attr)
  {
    // Nodes not yet in a layer use the default layer for the cul-de-sac setting and for
    // registering this patch.
    CEStreetLayer layer = node.getLayer();
    if(layer == null)
    {
      layer = defaultLayer;
    }
    
    this.node = node;
    this.attr = attr;
    this.allowCulDeSac = layer.allowCulDeSac();
    layer.addAttributePatch(this);
  }
  
  /**
   * Adds a string attribute to patch.
   * 
   * @param attribute attribute to patch
   * @param value value for the patch
   */
  public void put(String attribute, String value)
  {
    this.values.put(attribute, value);
  }
  
  /**
   * Adds a double attribute to patch.
   * 
   * @param attribute attribute to patch
   * @param value value for the patch
   */
  public void put(String attribute, double value)
  {
    this.values.put(attribute, value);
  }
  
  void updateAttributeSource(CEObjectAttributeMap map, String attributeName, UUID currentSource, UUID newSource)
  {
    // The source is re-pointed only when it is currently user or default, so values with any other
    // source keep that source.
    if(CEObjectAttributeMap.isUser(currentSource) || CEObjectAttributeMap.isDefault(currentSource))
    {
      CEModelUtilities.setAttributeSourceNoUpdate(this.node, attributeName, newSource, map);
    }
  }
  
  /**
   * Patch the attributes for this object.
   * 
   * @param map attribute map for the patch
   */
  public void patch(CEObjectAttributeMap map)
  {
    UUID sourceUUID = CEModelUtilities.getAttributeSource(this.node, CEStreetNode.AS_TYPE, map);
    String nodeType =  CEObjectAttributeMap.isUser(sourceUUID) ? map.getString(node, CEStreetNode.AS_TYPE) : null;
    
    // Patches apply only when the user chose SMART or left the type unset by the user; any other
    // explicit type blocks the whole patch.
    if(nodeType != null && !TransitionGenerator.TransitionContext.NodeType.SMART.toString().equals(nodeType))
    {
      return;
    }
    
    for (Map.Entry<String, Object> entry : this.values.entrySet())
    {
      String attribute = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof String)
      {
        // A type patch equal to the model default writes no value and only switches the source to
        // rule.
        if (CEStreetNode.AS_TYPE.equals(attribute) && value.equals(this.getModel().getDefaultNodeType()))
        {
          updateAttributeSource(map, attribute, sourceUUID, CEObjectAttributeMap.RULE_UUID);
          continue;
        }
        else
        {
          map.putNoUpdate(this.node, attribute, value.toString());
          this.attr.put(attribute, value, this.node);
        }
      }
      else if (value instanceof Number)
      {
        map.putNoUpdate(this.node, attribute, ((Number)value).doubleValue());
        this.attr.put(attribute, ((Number)value).doubleValue(), this.node);
      }
      else
      {
        // Only String and Number values are accepted, and put only ever stores those types, so
        // this is reached only if the map is filled some other way.
        throw new IllegalArgumentException("Unsupoorted value type: " + value.getClass());
      }
      
      this.updateAttributeSource(map, attribute, CEModelUtilities.getAttributeSource(this.node, attribute, map), CEObjectAttributeMap.USER_UUID);
    }
  }
  
  /**
   * 
   * @return true if  culDeSacs are allowed in the wrapped object, false otherwise.
   * 
   * @see com.talmetra.geometry.streets.IAttributePatcher#allowCulDeSac()
   */
  public boolean allowCulDeSac()
  {
    return this.allowCulDeSac;
  }

  public CEModel getModel()
  {
    return this.node.getModel();
  }
}
