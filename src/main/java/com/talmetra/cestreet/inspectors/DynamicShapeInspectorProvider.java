/*
 * Supplies inspector tabs for derivable objects, grouped by street type label or, when there is
 * none, by class. Adapters come from the registry for the object. For a street-block source the
 * attribute source inspector is removed, and for a street node or segment source the street
 * inspector is inserted at its merit-sorted position.
 */
package com.talmetra.cestreet.inspectors;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.inspectors.IInspectorAdapter;
import org.corebounce.inspectors.IInspectorProvider;
import org.corebounce.inspectors.InspectorRegistry;

public class DynamicShapeInspectorProvider implements IInspectorProvider
{
	public DynamicShapeInspectorProvider()
	{
	}
	
	public boolean isSupported(Object object)
	{
		return object instanceof Derivable;
	}

	public Object getTabType(Object object)
	{
		// The cast relies on isSupported having accepted the object, since a non-derivable throws
		// ClassCastException.
		String type = StreetUtilities.getTypeLabel((Derivable)object);
		return type != null ? type : object.getClass();
	}

	public List<IInspectorAdapter<Object>> createAdapters(Object object)
	{
		final List<IInspectorAdapter<Object>> adapters = new ArrayList<IInspectorAdapter<Object>>();
		CollectionUtilities.addAll(adapters, InspectorRegistry.createAdapters(object));

		// street blocks get no attribute source inspector; street nodes and segments get the street inspector
		final IDerivableSource derivableSource = ((Derivable)object).getDerivableSource();
		if (derivableSource instanceof ICEStreetBlock)
		{
			adapters.removeIf(a -> a.getId().equals(AttributeSourceInspectorSubst.ID));
		}
		if (derivableSource instanceof CEStreetNode || derivableSource instanceof CEStreetSegment)
		{
			IInspectorAdapter<Object> adapter = InspectorRegistry.createInspectorAdapter(StreetInspector.class);
			// binarySearch returns -(insertion point)-1 when absent, so -3 becomes index 2. The
			// list must already be sorted by SORT_BY_MERIT for this position to keep it in order.
			int index = Collections.binarySearch(adapters, adapter, InspectorRegistry.SORT_BY_MERIT);
			if (index < 0)
				index = -index-1;
			adapters.add(index, adapter);
		}
		
		return adapters;
	}
	
	
	// * * * I T a b P r o v i d e r methods * * *

	/**
	 * @see org.corebounce.inspectors.ITabProvider#getPriority()
	 */
	public int getPriority()
	{
		return 1111;
	}

	/**
	 * @see org.corebounce.inspectors.ITabProvider#getTitle(java.lang.Object, int)
	 */
	public String getTitle(Object object, int flags)
	{
		// No title is supplied for any object.
		return null;
	}
}
