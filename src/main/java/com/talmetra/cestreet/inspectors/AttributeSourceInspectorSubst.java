package com.talmetra.cestreet.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.cestreet.CEStreetNode;
import com.talmetra.cestreet.CEStreetShape;
import com.talmetra.cestreet.StreetUtilities;
import com.talmetra.ceui.inspectors.AttributeSection;
import com.talmetra.ceui.inspectors.AttributeSourceComboContainer;
import com.talmetra.ceui.inspectors.AttributeSourceRowAdaper;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.pshelf.PShelf;
import org.corebounce.ui.pshelf.PShelfItem;
import org.corebounce.ui.pshelf.PShelfState;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The inspector retrieving the attribute lists and defining the UI for inspecting and editing the attributes of objects.
 * Derivables are substituted by their derivable sources (except street blocks) before their attribute lists are collected.
 */
public class AttributeSourceInspectorSubst extends MultiEditInspector<IAttributeSourceProvider>
		implements IMultiObjectListener<IAttributeSourceProvider>, AttributeSection.IComboContainerFactory
{
	// c o n s t a n t s
	public static String ID = IDUtilities.id(AttributeSourceInspectorSubst.class);

	private static final String TOOLBAR_ID_SEGMENT = "toolbar:com.talmetra.cestreet.inspector.segment.menu";
	private static final String TOOLBAR_ID_NODE = "toolbar:com.talmetra.cestreet.inspector.node.menu";

	// a t t r i b u t e s
	private PShelfWrapper pshelf;

	private Map<String, AttributeSection> attributeSections = new HashMap<String, AttributeSection>();

	// o p e r a t i o n s
	// * * *  I n s p e c t o r A d a p t e r  * * *

	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<IAttributeSourceProvider> input)
	{
		createPartControlInternal(inspector, parent, input);

		// Listens for every class of derivable source among the inputs. An input that is not a
		// derivable stands for itself, as in substitute.
		final IdentityHashSet<Class<?>> classes = new IdentityHashSet<Class<?>>();
		for (IAttributeSourceProvider p : input.getObjects(null))
		{
			classes.add(p instanceof IDerivable ? ((IDerivable)p).getDerivableSource().getClass() : p.getClass());
		}

		input.addMultiObjectListener(this, classes);
	}

	protected void createPartControlInternal(Inspector inspector, Composite parent, InspectorInput<IAttributeSourceProvider> input)
	{
		createContent(parent);
		Composite content = getContent().get();

		// Sections must be collected before choosing the layout, since only more than one section
		// gets its own shelf.
		int sections = updateAttributeSections().size();

		if (sections > 1)
		{
			((GridLayout)content.getLayout()).marginBottom = 10;
			PShelf pshelf = new PShelf(content, 18, getId());
			pshelf.setLayoutData(fillBoth());

			pshelf.getRenderer().setForeground(SWTUtilities.DARK_GRAY);
			pshelf.getRenderer().setSelectedForeground(SWTUtilities.DARK_GRAY);

			this.pshelf = new PShelfWrapper(pshelf);
			PShelfState.setPShelfState(pshelf, getId() + "_" + getName());
		}
		else
		{
			// if only one section exists, display it directly in the enclosing shelf
			this.pshelf = new PShelfWrapper(parent);
			// With one section the wrapper borrows the enclosing shelf and its item, so it does
			// not own it and will not dispose it.
			PShelfState.setPShelfState(this.pshelf.pshelf, this.pshelf.pshelf.getId());
		}
	}

	@Override
	public String getName()
	{
		// With exactly one section its label serves as the inspector name.
		if (attributeSections.size() == 1)
		{
			return attributeSections.keySet().iterator().next();
		}
		return super.getName();
	}

	@Override
	public void disposeInspectorAdapter()
	{
		// The listener is removed first so that no change event can reach sections that are being
		// disposed.
		getInput().removeMultiObjectListener(this);

		if (pshelf != null)
		{
			pshelf.dispose();
		}

		// dispose sections
		for (AttributeSection section : attributeSections.values())
		{
			section.dispose();
		}
		attributeSections.clear();

		super.disposeInspectorAdapter();
	}

	/**
	 * Transforms the specified objects. Derivables whose derivable source is an attribute source provider
	 * (but not a street block) are transformed to the source.
	 */
	protected IAttributeSourceProvider[] substitute(IAttributeSourceProvider[] input)
	{
		// The result starts as a copy, so objects that are not substituted keep their slot and the
		// array index still matches the input.
		final IAttributeSourceProvider[] sources = new IAttributeSourceProvider[input.length];
		System.arraycopy(input, 0, sources, 0, sources.length);
		
		for (int i = 0; i < sources.length; i++)
		{
			if (input[i] instanceof Derivable)
			{
				final IDerivableSource s = ((Derivable)input[i]).getDerivableSource();
				// Street blocks are kept as they are, even when their source is an attribute
				// source provider.
				if (s instanceof IAttributeSourceProvider && s instanceof ICEStreetBlock == false)
				{
					sources[i] = (IAttributeSourceProvider)s;
				}
			}
		}
		
		return sources;
	}
	
	public boolean isInitiallyCollapsed()
	{
		return false;
	}

	/**
	 * Collects the attribute sections for the current input objects.
	 */
	protected List<AttributeSection> updateAttributeSections()
	{
		final List<AttributeSection> sections = new ArrayList<AttributeSection>();
		final IdentityHashSet<ListAdapter> existingLists = new IdentityHashSet<ListAdapter>();
		
		final IAttributeSourceProvider[] inputObjects = getInput().getObjects(null);
		// The list kind is worked out from the original inputs, because substitution would replace
		// the sidewalk and lot corner shapes it looks at.
		final SegmentTessellationAttributeSourceList.SegmentAttrs listIndex = getAttributeList(inputObjects);

		// substitute derivables with their derivable-sources
		final IAttributeSourceProvider[] objects = substitute(inputObjects);

		// True for an empty input and when every substituted object is a street node; only then
		// are node-only lists shown.
		boolean nodesOnly = true;
		for (IAttributeSourceProvider object : objects)
		{
			if (object instanceof CEStreetNode)
				continue;
			nodesOnly = false;
			break;
		}
		
		for (IAttributeSourceProvider object : objects)
		{
			final int numLists = object.getNumAttributeLists();
			for (int i = 0; i < numLists; i++)
			{
				// The same list index is requested on every pass of i, so an object with several
				// lists returns the same list each time and the identity set takes it only once.
				ListAdapter list = object.getAttributeListForInspector(listIndex.ordinal());
				if (nodesOnly == false && list instanceof NodeTessellationAttributeSourceList)
				{
					if (((NodeTessellationAttributeSourceList)list).forNodesOnly())
					{
						continue;
					}
				}

				// the identity set detects lists shared by several objects
				if (existingLists.add(list))
				{
					final String label = object.getAttributeListLabel(listIndex.ordinal());
					AttributeSection section = attributeSections.get(label);
					if (section == null)
					{
						section = new AttributeSection(label);
						attributeSections.put(label, section);
					}
					section.add(list);
					CollectionUtilities.addIfUnique(sections, section);
				}
			}
		}

		// keep only the lists that still exist
		for (AttributeSection section : sections)
		{
			// Lists that were added in earlier updates but are no longer present are removed from
			// each section.
			section.retainAll(existingLists);
		}

		return sections;
	}

	public static SegmentTessellationAttributeSourceList.SegmentAttrs getAttributeList(IAttributeSourceProvider[] objects)
	{
		// Any transient shape, or any shape that is neither sidewalk nor lot corner, makes the
		// result STREET at once. Otherwise sidewalks on both sides give BOTH_SIDEWALKS, and one
		// side gives that side. Lot corners alone also give BOTH_SIDEWALKS, and no Derivables at
		// all give STREET.
		int numLeft = 0;
		int numRight = 0;
		boolean lotCorner = false;
		
		for (IAttributeSourceProvider object : objects)
		{
			if (object instanceof Derivable == false)
				continue;

			final Derivable d = (Derivable)object;
			if (d.isTransient())
			{
				// transient shapes show the attributes of the street
				return SegmentTessellationAttributeSourceList.SegmentAttrs.STREET;
			}
			
			String type = d.getTypeLabel();
			if (type == null)
			{
				// If a shape has no type label of its own, the one from the street utilities is
				// used.
				type = StreetUtilities.getTypeLabel(d);
			}
			
			if (CEStreetShape.StreetType.Sidewalk.getLabel().equals(type))
			{
				String side = d.getModel().getAttributeMap().getString(d, "sidewalkSide");
				if ("Left".equals(side)) numLeft++;
				else if ("Right".equals(side)) numRight++;
			}
			else if ("LotCorner".equals(type))
			{
				lotCorner = true;
			}
			else
			{
				return SegmentTessellationAttributeSourceList.SegmentAttrs.STREET;
			}
		}

		if (numLeft > 0 && numRight > 0)
			return SegmentTessellationAttributeSourceList.SegmentAttrs.BOTH_SIDEWALKS;
		else if (numLeft > 0)
			return SegmentTessellationAttributeSourceList.SegmentAttrs.LEFT_SIDEWALK;
		else if (numRight > 0)
			return SegmentTessellationAttributeSourceList.SegmentAttrs.RIGHT_SIDEWALK;
		else if (lotCorner)
			return SegmentTessellationAttributeSourceList.SegmentAttrs.BOTH_SIDEWALKS;
		else
			return SegmentTessellationAttributeSourceList.SegmentAttrs.STREET;
	}

	// * * *  I M u l t i O b j e c t L i s t e n e r  * * *

	public void objectsChanged(InspectorInput<IAttributeSourceProvider> input)
	{
		// Change events can still arrive after the shelf has been disposed.
		if (pshelf.isDisposed())
			return;

		try
		{
			pshelf.setRedraw(false);
			pshelf.setLayoutDeferred(true);

			// dispose obsolete sections
			final List<AttributeSection> obsoleteSections = new ArrayList<AttributeSection>(attributeSections.values());
			obsoleteSections.removeAll(updateAttributeSections());
			for (AttributeSection section : obsoleteSections)
			{
				disposeAttributeSection(section);
			}

			// refresh remaining sections
			boolean layout = false;
			for (AttributeSection section : attributeSections.values())
			{
				// Refreshing every section is required; a short-circuit would skip refreshes once
				// layout turned true.
				layout |= section.refresh(this);
			}

			if (layout)
			{
				pshelf.itemsChanged();
			}

		}
		finally
		{
			pshelf.setLayoutDeferred(false);
			pshelf.setRedraw(true);
		}
	}

	protected void disposeAttributeSection(AttributeSection section)
	{
		attributeSections.remove(section.getLabel());
		section.dispose();
	}

	protected CEModel getModel()
	{
		return CEModelUtilities.getCEModelFor(getInput().getObject());
	}

	// * * *  I C o m b o C o n t a i n e r F a c t o r y  * * *

	public AttributeSourceComboContainer createContainer(AttributeSection section)
	{
		final PShelfItem item = pshelf.getItem();
		// A shelf this inspector owns gets a new item for every section. A borrowed shelf always
		// supplies its single item, so only the bottom margin and layout data of that item are
		// changed.
		item.setLightArrows(pshelf.owner);
		item.setText(section.getLabel());
		if (pshelf.owner)
		{
			final GridLayout layout = new GridLayout(1, false);
			item.getBody().setLayout(layout);
		}
		else
		{
			((GridLayout)item.getBody().getLayout()).marginBottom = 15;
			item.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}
		section.setPShelfItem(item);

		final String toolbar;
		{
			// A section that has any segment list gets the segment toolbar; all other sections get
			// the node toolbar.
			toolbar = section.getAttributeLists().stream()
			.filter(l -> l instanceof SegmentTessellationAttributeSourceList)
			.findAny()
			.map(l -> TOOLBAR_ID_SEGMENT)
			.orElse(TOOLBAR_ID_NODE);
		}

		// add the toolbar menu for this section
		createAddonMenu(item.getBody(), toolbar);

		AttributeSourceComboContainer container = new AttributeSourceComboContainer(item.getBody(), SWT.NONE);
		container.setRowAdapter(new AttributeSourceRowAdaper(getModel(), getInput(), "/", item.getBody().getFont()));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		container.setModel(getModel());
		container.setInput(getInput());

		pshelf.openItem(item);

		return container;
	}

	// * * *  I M u l t i O b j e c t L i s t e n e r  * * *

	public void objectsAdded(InspectorInput<IAttributeSourceProvider> input, Collection<? extends IAttributeSourceProvider> objects)
	{
		objectsChanged(input);
	}

	public void objectsRemoved(InspectorInput<IAttributeSourceProvider> input, Collection<? extends IAttributeSourceProvider> objects)
	{
		objectsChanged(input);
	}

	@Override
	// updates the attribute sections for the new input
	public boolean setInput(InspectorInput<IAttributeSourceProvider> objects)
	{
		// The sections are rebuilt after the superclass stores the new input, because the update
		// reads it through getInput.
		boolean result = super.setInput(objects);
		updateAttributeSections();
		return result;
	}

	static class PShelfWrapper
	{
		public PShelf pshelf;
		private PShelfItem item;
		private boolean owner;

		public PShelfWrapper(PShelf pshelf)
		{
			this.pshelf = pshelf;
			this.owner = true;
		}

		public PShelfWrapper(Composite parent)
		{
			final Composite body = parent;
			this.item = PShelf.getItem(body);
			this.pshelf = PShelf.getPShelf(body);
		}

		public void dispose()
		{
			if (owner)
				pshelf.dispose();
		}

		public boolean isDisposed()
		{
			// A wrapper around a parent with no shelf holds null, and that counts as disposed.
			return pshelf == null ? true : pshelf.isDisposed();
		}

		public void setRedraw(boolean redraw)
		{
			pshelf.setRedraw(redraw);
		}

		public void setLayoutDeferred(boolean deferred)
		{
			pshelf.setLayoutDeferred(deferred);
		}

		public void itemsChanged()
		{
			pshelf.itemChanged(item);
		}

		public void openItem(PShelfItem item)
		{
			pshelf.openItem(item);
		}

		public PShelfItem getItem()
		{
			return owner ? new PShelfItem(pshelf, SWT.NONE) : item;
		}
	};
}
