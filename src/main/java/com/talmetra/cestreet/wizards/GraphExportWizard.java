/*
 * Export wizard for street networks. It turns the user's selection into a sorted set of street
 * segments and exports it in a graph format. findStreetSegments walks the selected objects
 * recursively, collecting segments from layers, sublayer adapters and layer groups. performFinish
 * validates the settings page, runs the export through the context, and logs success or failure.
 */
package com.talmetra.cestreet.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.ExportResult;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.ceui.wizards.AbstractExportWizard;
import com.talmetra.cga.Activator;

import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.rcp.Log;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * The wizard for the export of selected or multiple street network layers.
 * </p>
 * 
 */
public class GraphExportWizard extends AbstractExportWizard {

	/** The workbench's logger. */
	static final Log LOG = Activator.getDefault().log;

	/** The preference key for the previous output format used. */
	private static final String PP_BATCH_FORMAT_PREVIOUS = "ce.cestreetexport.previousformat";

	/**
	 * An identity set keeps a segment only once, even if it is reached both directly and through
	 * its layer. Objects of any other type are ignored.
	 */
	public static Set<CEStreetSegment> findStreetSegments(Object[] objects) {
		Set<CEStreetSegment> segments = new IdentityHashSet<CEStreetSegment>();
		for (Object obj : objects) {
			if (obj instanceof CEStreetSegment) {
				segments.add((CEStreetSegment) obj);
			} else if (obj instanceof CEStreetLayer) {
				CollectionUtilities
						.addAll(segments, ((CEStreetLayer) obj).getEdges());
			} else if (obj instanceof CELayer.ISublayerWorkbenchAdapter) {
				// Sublayer adapters are asked for children with a null argument, while groups pass
				// themselves.
				CollectionUtilities.addAll(segments, findStreetSegments(((CELayer.ISublayerWorkbenchAdapter) obj).getChildren(null)));
			} else if (obj instanceof CELayerGroup) {
				CollectionUtilities.addAll(segments, findStreetSegments(((CELayerGroup) obj).getChildren(obj)));
			}
		}
		return segments;
	}

	protected ExportSelection resolveSelection(Set<Object> input,
			IProgressMonitor monitor) {
		ExportSelection elements = new ExportSelection();
		elements.addAll(findStreetSegments(input.toArray()));
		// The collected segments are sorted before export so the order does not depend on set
		// iteration.
		CEModelUtilities.sort(elements);
		return elements;
	}

	/**
	 * The default constructor.
	 */
	public GraphExportWizard() {
	}

	@Override
	public void addPages() {
		super.addPages();
		addExportPages(IExportFormatsPage.Type.GRAPH);
	}

	@Override
	public boolean performFinish() {
		// The superclass result is ignored, and this method decides the return value itself.
		super.performFinish();

		AbstractExportContext exportContext = getContext();
		try {

			// Validate the settings page
			if (!exportContext.validate(getSettingsPage())) {
				return false;
			}

			// If the export throws, exportResult stays null: the handler receives null and the
			// success message is skipped.
			ExportResult exportResult = null;

			// Process the export!
			try {
				exportResult = exportContext.doExport(getContainer(),
						getSelection());
			} catch (Throwable t) {
				handleExportException(exportContext, t, exportResult);
			}

			// Output the success message
			if (exportResult != null && exportResult.isSuccessful()) {
				GraphExportWizard.LOG
						.info("The graph export was successfully finalized.");
			}

		} catch (ExecutionException e) {
			LOG.severe("The street graph export settings could not be validated.", e);
			return false;
		}

		// True is returned even after a failed export, so only a failed or throwing validation
		// returns false.
		return true;
	}

	/**
	 * Overridable hook for export failures; here it only logs the throwable.
	 */
	protected void handleExportException(AbstractExportContext exportContext,
			Throwable t, ExportResult exportResult) {
		LOG.severe("The street graph export process could not be completed.", t);
	}

	/**
	 * Preference key under which the previously used output format is stored.
	 */
	public String getSelectionKey() {
		return PP_BATCH_FORMAT_PREVIOUS;
	}

}
