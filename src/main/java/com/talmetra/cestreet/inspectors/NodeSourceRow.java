/*
 * Inspector row for one node attribute stored under the "/ce/crossing/" prefix, whose selection is
 * narrowed to CEStreetNode objects. The type row gets extra handling: filterObjects checks whether
 * all selected nodes share valency 1 or 2 and, if so, swaps in a two-label enum range and a
 * per-valency label table. formatValue and allValuesAreEqualTo then show and compare raw node
 * types through that table, while setValue turns a chosen label back into a node type name. The
 * table and range are instance state cleared on each filterObjects call, so they reflect only the
 * latest selection.
 */
package com.talmetra.cestreet.inspectors;

import static com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType.CROSSING;
import static com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType.FREEWAY;
import static com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType.JUNCTION;
import static com.talmetra.geometry.streets.TransitionGenerator.TransitionContext.NodeType.ROUNDABOUT;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.I18N;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.corebounce.util.NumberUtilities;

public final class NodeSourceRow extends AbstractGraphSourceRow
{

	// ======================================================================================
	// STATIC ===============================================================================

	private static final I18N[][]                                    VALENCY_MAP = new I18N[3][TransitionGenerator.TransitionContext.NodeType.values().length];
	/**
	 * Resolves both raw node type names (each NodeType's toString) and the four simplified labels
	 * to a node type; a dead end reads back as CROSSING and a cul-de-sac as ROUNDABOUT.
	 */
	private static final Map<String, TransitionGenerator.TransitionContext.NodeType> LABEL2TYPE;

	/**
	 * VALENCY_MAP is indexed by valency, then by NodeType ordinal; row 0 and every NodeType not
	 * set here stay null. For valency 2, crossing, junction and freeway all show as a joint, so
	 * they look the same in the simplified view.
	 */
	static
	{
		VALENCY_MAP[2][CROSSING.ordinal()] = I18N.JOINT;
		VALENCY_MAP[2][JUNCTION.ordinal()] = I18N.JOINT;
		VALENCY_MAP[2][FREEWAY.ordinal()] = I18N.JOINT;
		VALENCY_MAP[2][ROUNDABOUT.ordinal()] = I18N.ROUNDABOUT;

		VALENCY_MAP[1][CROSSING.ordinal()] = I18N.DEAD_END;
		VALENCY_MAP[1][JUNCTION.ordinal()] = I18N.DEAD_END;
		VALENCY_MAP[1][FREEWAY.ordinal()] = I18N.DEAD_END;
		VALENCY_MAP[1][ROUNDABOUT.ordinal()] = I18N.CUL_DE_SAC;

		LABEL2TYPE = new HashMap<>();
		for (TransitionGenerator.TransitionContext.NodeType type : TransitionGenerator.TransitionContext.NodeType.values())
		{
			LABEL2TYPE.put(type.toString(), type);
		}

		// Each label maps back to one representative type, so setting the joint label stores
		// CROSSING even on a node that was a junction.
		LABEL2TYPE.put(I18N.JOINT.value(), CROSSING);
		LABEL2TYPE.put(I18N.ROUNDABOUT.value(), ROUNDABOUT);
		LABEL2TYPE.put(I18N.DEAD_END.value(), CROSSING);
		LABEL2TYPE.put(I18N.CUL_DE_SAC.value(), ROUNDABOUT);
	}


	// ======================================================================================
	// MEMBER ===============================================================================

	private Annotation.EnumRange                       typeEnumRange;
	private I18N[]                                     type2LabelMap;
	/**
	 * Sentinel meaning the selection has no single shared valency; the valency loops also start
	 * from it before any node is seen.
	 */
	private static final int MIXED_VALENCY         = -1;


// ---------------------------------------------------------------------------------------

	public NodeSourceRow(String name, boolean value, final I18N i18nName, final I18N i18nTooltip)
	{
		// Each constructor passes the prefix-stripped path as the display name and to tooltip,
		// then replaces uiName with the localized name.
		super(name, name(name), CGABackendInfo.Type.BOOL, value, tooltip(i18nTooltip, name(name)));
		this.uiName = i18nName.value();
	}

	public NodeSourceRow(String name, double value, final I18N i18nName, final I18N i18nTooltip)
	{
		super(name, name(name), CGABackendInfo.Type.FLOAT, NumberUtilities.valueOf(value), tooltip(i18nTooltip, name(name)));
		this.uiName = i18nName.value();
	}

	public NodeSourceRow(String name, String value, final I18N i18nName, final I18N i18nTooltip)
	{
		super(name, name(name), CGABackendInfo.Type.STR, value, tooltip(i18nTooltip, name(name)));
		this.uiName = i18nName.value();
	}


// ---------------------------------------------------------------------------------------
	@Override
	public int getIndentationLevel()
	{
		// The type row reports Integer.MIN_VALUE instead of the inherited indentation level; every
		// other row keeps the inherited level.
		return isTypeRow() ? Integer.MIN_VALUE : super.getIndentationLevel();
	}


// ---------------------------------------------------------------------------------------

	private static String name(String name)
	{
		// Strips the prefix by length alone, e.g. "/ce/crossing/minArcRadius" gives
		// "minArcRadius"; a name shorter than the prefix throws StringIndexOutOfBoundsException.
		return name.substring("/ce/crossing/".length());
	}

	private boolean isTypeRow()
	{
		// Compares the full prefixed name, so only the type attribute row gets the valency-based
		// handling.
		return "/ce/crossing/type".equals(getNameWithPrefix());
	}


	// ---------------------------------------------------------------------------------------

	private static Annotation.EnumRange newEnumRange(I18N... labels)
	{
		String[] vals = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			vals[i] = labels[i].value();
		}
		// The labels serve as both the stored values and the shown names of the range.
		return new Annotation.EnumRange(vals, vals);
	}

	@Override
	protected List<IAttributeSourceProvider> filterObjects(List<IAttributeSourceProvider> objects)
	{
		// Cleared first so a range from an earlier selection never carries over, including when
		// this is not the type row.
		typeEnumRange = null;
		type2LabelMap = null;
		if (isTypeRow())
		{
			CEStreetNode firstNode = null;
			int valency = MIXED_VALENCY;
			for (Iterator<IAttributeSourceProvider> iterator = objects.iterator(); iterator.hasNext(); )
			{
				IAttributeSourceProvider source = iterator.next();

				if (!(source instanceof CEStreetNode))
				{
					iterator.remove();
					continue;
				}

				if (firstNode == null)
				{
					firstNode = (CEStreetNode) source;
					valency = firstNode.getValency();
				}
				else
				{
					// Once valency is MIXED it stays so; e.g. valencies 2, 2, 1 end as MIXED and
					// no simplified range is set.
					if (valency > MIXED_VALENCY && ((CEStreetNode) source).getValency() != valency)
					{
						valency = MIXED_VALENCY;
					}
				}
			}

			// Only a shared valency of 1 or 2 gets a simplified range; a shared valency of 3 or
			// more, or no node at all, leaves both fields null so the inherited range applies.
			if (firstNode != null && valency > MIXED_VALENCY)
			{
				switch (firstNode.getValency())
				{
					case 2:
						typeEnumRange = newEnumRange(I18N.JOINT, I18N.ROUNDABOUT);
						type2LabelMap = VALENCY_MAP[2];
						break;
					case 1:
						typeEnumRange = newEnumRange(I18N.DEAD_END, I18N.CUL_DE_SAC);
						type2LabelMap = VALENCY_MAP[1];
						break;
					default:
						break;
				}
			}

			return objects;
		}

		// Other rows only drop non-nodes; the list passed in is edited in place and returned.
		for (Iterator<IAttributeSourceProvider> iterator = objects.iterator(); iterator.hasNext(); )
		{
			if (!(iterator.next() instanceof CEStreetNode))
			{
				iterator.remove();
			}
		}

		return objects;
	}

	@Override
	public boolean allValuesAreEqualTo(IAttributeSourceProvider[] objects, Object newValue)
	{
		if (isTypeRow())
		{
			// Unlike filterObjects, a non-node here makes the result MIXED instead of being
			// skipped, and an empty array also leaves MIXED; both fall back to the inherited
			// comparison.
			int valency = MIXED_VALENCY;
			for (IAttributeSourceProvider source : objects)
			{
				if (!(source instanceof CEStreetNode))
				{
					valency = MIXED_VALENCY;
					break;
				}

				int v = ((CEStreetNode) source).getValency();
				if (valency == MIXED_VALENCY)
				{
					valency = v;
				}
				else if (valency != v)
				{
					valency = MIXED_VALENCY;
					break;
				}
			}

			switch (valency)
			{
				case MIXED_VALENCY:
					break;
				case 2:
				case 1:
					// Also sets type2LabelMap as a side effect, so later formatValue and setValue
					// calls use this valency's labels.
					type2LabelMap = VALENCY_MAP[valency];

					// Comparing simplified values makes, e.g., a valency-2 junction node and a
					// valency-2 crossing node both equal to the joint label.
					Object vnewSimple = mapValueFromRawToSimplified(newValue);
					for (IAttributeSourceProvider source : objects)
					{
						Object vnodeSimple = mapValueFromRawToSimplified(getValue(source));
						if (!Objects.equals(vnewSimple, vnodeSimple))
						{
							return false;
						}
					}
					return true;
				default:
					break;
			}
		}
		return super.allValuesAreEqualTo(objects, newValue);
	}

	@Override
	public Object getDefaultValue(IAttributeSourceProvider forObject)
	{
		Object v = super.getDefaultValue(forObject);

		if (v == null && isTypeRow())
		{
			// Casts forObject to ICEModelProvider, so an object of any other kind throws
			// ClassCastException here.
			v = ((ICEModelProvider) forObject).getModel().getDefaultNodeType();
		}

		return v;
	}

	@Override
	public Annotation.EnumRange getEnumRange()
	{
		return typeEnumRange != null ? typeEnumRange : super.getEnumRange();
	}

	private Object mapValueFromRawToSimplified(Object v)
	{
		if (type2LabelMap != null)
		{
			try
			{
				// A value missing from LABEL2TYPE, or a type whose VALENCY_MAP entry is null such
				// as SMART, throws here and leaves v unchanged.
				int t = LABEL2TYPE.get(v).ordinal();
				v = type2LabelMap[t].value();
			}
			catch (Throwable ex)
			{
				// values without a simplified label are kept as they are
			}
		}
		return v;
	}

	@Override
	public String formatValue(Object value)
	{
		if (isTypeRow())
		{
			value = mapValueFromRawToSimplified(value);
		}

		return super.formatValue(value);
	}

	@Override
	public void setValue(IAttributeSourceProvider target, Object newValue)
	{
		if (type2LabelMap != null)
		{
			// E.g. with valency 1, the dead end label becomes CROSSING's name and the cul-de-sac
			// label ROUNDABOUT's; raw type names map to themselves and unknown values pass through
			// unchanged.
			TransitionGenerator.TransitionContext.NodeType nt = LABEL2TYPE.get(newValue);
			if (nt != null)
			{
				newValue = nt.toString();
			}
		}
		super.setValue(target, newValue);
	}

}
