package com.talmetra.cestreet.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cestreet.I18N;
import com.talmetra.cga.AbstractAttributeSourceRow;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribute source row for a CE graph (street). The float and enum ranges are kept in static maps keyed by the name with prefix.
 */
public abstract class AttributeSourceRow extends AbstractAttributeSourceRow
{
	// c o n s t a n t s 

	private static final String SRC_DEFAULT = "Default";
	
	// the creator is responsible for storing the annotation data
	private static final Map<String, Annotation.FloatRange> nameWithPrefix2floatRange = new HashMap<String, Annotation.FloatRange>();
	private static final Map<String, Annotation.EnumRange> nameWithPrefix2enumRange = new HashMap<String, Annotation.EnumRange>();

	// a t t r i b u t e s

	/**
	 * The attribute value to show when no value of the object is set.
	 */
	private final Object defaultValue;
	private final String description;

	// o p e r a t i o n s

	protected AttributeSourceRow(String name, String nameWithPrefix, CGABackendInfo.Type type, Object defaultValue, String description)
	{
		// The super constructor takes the name with prefix first, so the argument order here is
		// reversed.
		super(nameWithPrefix, name, type);
		this.defaultValue = defaultValue;
		this.description = description;
	}
	
	/**
	 * Returns the default value for this attribute if no value is set. The provider is not used.
	 */
	public Object getDefaultValue(IAttributeSourceProvider o)
	{
		return defaultValue;
	}

	/**
	 * @see com.talmetra.cga.AbstractAttributeSourceRow#getMissingValue()
	 */
	public Object getMissingValue()
	{
		return defaultValue;
	}
	
	// * * * * D i s p l a y  R e p r e s e n t a t i o n  * * * *

	/**
	 * @return the source "Default".
	 */
	public String getDefaultSource()
	{
		return SRC_DEFAULT;
	}	

	/**
	 * Retrieve FloatRange from the static map.
	 */
	public Annotation.FloatRange getAnnotationFloatRange()
	{
		// Gives null when no range was registered for this name with prefix.
		return nameWithPrefix2floatRange.get(getNameWithPrefix());
	}
	
	public Annotation.EnumRange getEnumRange()
	{
		return nameWithPrefix2enumRange.get(getNameWithPrefix());
	}

	public String[] getTypeOfStringAnnotation()
	{
		return null;
	}
	
	public static void setFloatRange(String key, double low, double high)
	{
		nameWithPrefix2floatRange.put(key, new Annotation.FloatRange(low, high));
	}

	public static void setEnumRange(String key, String[] enumValues, String[] enumLabels)
	{
		nameWithPrefix2enumRange.put(key, new Annotation.EnumRange(enumValues, enumLabels));
	}

	/**
	 * The description of this attribute.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Return the label shown if the value is not edited.
	 */
	public String getDefaultValueLabel()
	{
		return I18N.U25EF_DEFAULT.value();
	}

	public String getNameWithStyle()
	{
		return getName();
	}

	@Override
	public boolean isMutable()
	{
		return true;
	}

	public int getIndentationLevel() {
		return 0;
	}

}
