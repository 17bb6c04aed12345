/*
 * Holds the user-adjustable settings for the street width fixing step: the minimum and maximum
 * total street width, how sidewalks react when streets are scaled, whether street offsets may be
 * moved, and an extra margin. Each value is exposed through an annotated getter and setter pair
 * that shares one name constant. The getter's annotation supplies the tooltip, the prefix and, for
 * the float values, the allowed range. The nested enum provides the sidewalk choices together with
 * their display text.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class StreetWidthFixerAttributes extends CEAbstractAlgoAttributes
{
	private static final String F_MIN_WIDTH = "Min Street Width";
	private static final String F_MAX_WIDTH = "Max Street Width";
	
	private static final String B_FIX_OFFSET = "Adjust Street Offsets";
	private static final String E_SIDEWALK_SCALE = "Sidewalk Scale";
	
	private static final String F_MARGIN = "Additional Margin";

	/**
	 * The defaults are a minimum width of 3 and a maximum of 50, with no margin. The setters store
	 * values exactly as given, so nothing here keeps minWidth at or below maxWidth.
	 */
	private float minWidth = 3;
	private float maxWidth = 50;
	private SideWalkScale sidewalkScale = SideWalkScale.DONT;
	private boolean fixOffset = true;
	private float margin = 0;
	
	@AdaptableField(name = F_MIN_WIDTH, prefix = "03", tooltip = "Minimum total street width", min = 0, max = 50.0)
	public float getMinWidth()
	{
		return minWidth;
	}
	@AdaptableField(name = F_MIN_WIDTH)
	public void setMinWidth(float minWidth)
	{
		this.minWidth = minWidth;
	}

	@AdaptableField(name = F_MAX_WIDTH, prefix = "01", tooltip = "Maximum total street width when growing to fit static shapes", min = 0, max = 100.0)
	public float getMaxWidth()
	{
		return maxWidth;
	}
	@AdaptableField(name = F_MAX_WIDTH)
	public void setMaxWidth(float maxWidth)
	{
		this.maxWidth = maxWidth;
	}
	
	@AdaptableField(name = E_SIDEWALK_SCALE, prefix = "04", tooltip = "Defines the behaviour of sidewalks when streets are scaled.")
	public SideWalkScale getSidewalkScale()
	{
		return sidewalkScale;
	}
	@AdaptableField(name = E_SIDEWALK_SCALE)
	public void setSidewalkScale(SideWalkScale sidewalkScale)
	{
		this.sidewalkScale = sidewalkScale;
	}
	
	@AdaptableField(name = B_FIX_OFFSET, prefix = "06", tooltip = "Should the street offset be changed to better fit the shapes and/or streets? (Limited to street width)")
	public boolean getFixOffset()
	{
		return fixOffset;
	}
	@AdaptableField(name = B_FIX_OFFSET)
	public void setFixOffset(boolean fixOffset)
	{
		this.fixOffset = fixOffset;
	}
	
	@AdaptableField(name = F_MARGIN, prefix = "07", tooltip = "Additional padding between streets and either other streets or static geometry", min = 0, max = 50.0)
	public float getMargin()
	{
		return margin;
	}
	@AdaptableField(name = F_MARGIN)
	public void setMargin(float margin)
	{
		this.margin = margin;
	}

	public enum SideWalkScale
	{
		DONT("Do Not Change"),
		SCALE("Scale Proportionately");
		
		/**
		 * Each constant keeps its display text, and toString returns that text, so SCALE appears
		 * as "Scale Proportionately" rather than as its constant name.
		 */
		SideWalkScale(String desc)
		{
			this.desc = desc;
		}

		@Override
		public String toString()
		{
			return desc;
		}

		String desc;
	}
}
