/*
 * Turns imported vertex arrays into world and render coordinates, and runs optional graph
 * post-processing over imported street segments. removeRedundandPointsAtEnd trims trailing points
 * that repeat the first point. toWorld applies that trim, projects the points into the target
 * projected system and adds any scaled heights. toRender passes that world result through the
 * origin's wc2render. graphCleanup reads three on/off flags and their attribute objects from the
 * import params. It then runs up to four stages in a fixed order (early cleanup, height fixer,
 * curve straightener, final cleanup), and each stage takes the segment collection produced by the
 * one before it.
 */
package com.talmetra.cestreet.wizards;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEAbstractLayerVariantImporter;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.CEStreetSegment;
import com.talmetra.cestreet.algos.CurveStraightGraph;
import com.talmetra.cestreet.algos.CurveStraightGraphAttributes;
import com.talmetra.cestreet.algos.GraphCleanupAttributes;
import com.talmetra.cestreet.algos.GraphCleanupNoModel;
import com.talmetra.cestreet.algos.StreetHeightFixer;
import com.talmetra.cestreet.algos.StreetHeightFixerAttributes;
import com.talmetra.ceui.wizards.LayerImportUtilities;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.LonLatList;
import com.talmetra.coords.ProjectionException;
import com.talmetra.coords.ToFromWorldLonLatList;
import com.talmetra.coords.ToFromWorldPCSDouble2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CEAbstractLayerImporterWithCleanup extends CEAbstractLayerVariantImporter{

    public final static String IMPORT_PARAM_MAP_ATTRS = "Map Shape File Attributes";
    
	public CEAbstractLayerImporterWithCleanup(String extension) {
		super(extension);
	}

	
	public static final String IMPORT_PARAM_FUNCTION_CODE = "Function Code"; 

    
    
    /**
	 * Drops trailing points that repeat the first point (closing duplicates).
	 * 
	 * @return the trimmed vertices, or null if no point remains
	 */
	public static double[] removeRedundandPointsAtEnd(double[] dbvertices,
                                                      double[] maxHeights, int maxHeightsStartIndex) {

		// i counts whole points, since vertices are x,y pairs. The loop drops the last point while
		// it equals point 0 and stops at i == 1, so point 0 itself is never removed. Example:
		// [0,0, 1,1, 0,0] gives i=3; point 2 equals point 0, so i=2; point 1 differs, so 4 values
		// are kept.
		int i = dbvertices.length / 2;
		if (maxHeights == null) {
			while (i >= 2
					&& dbvertices[0] == dbvertices[i * 2 - 2]
					&& dbvertices[1] == dbvertices[i * 2 - 1]) {
				i--;
			}
		} else {
			// With heights, a trailing point must also match the first point's height. An index
			// one past the end of maxHeights (no height entry for that point) counts as a match.
			while (i >= 2
					&& dbvertices[0] == dbvertices[i * 2 - 2]
					&& dbvertices[1] == dbvertices[i * 2 - 1]
					&& (maxHeightsStartIndex + i - 1 == maxHeights.length || maxHeights[maxHeightsStartIndex] == maxHeights[maxHeightsStartIndex + i - 1])
			) {
				i--;
			}
		}

		// i can only be 0 when the input holds fewer than two values, because neither loop runs
		// below i == 1.
		if (i >= 1) {
			// The array is copied only when points were dropped; otherwise the caller's array is
			// returned as is.
			if (i != dbvertices.length / 2) {
				dbvertices = Arrays.copyOf(dbvertices, i * 2);
			}
    	    return dbvertices;
		}else{
		    return null;
		}
	}


	protected static float[] toRender(
			double[] coordinates, double[] maxHeights,
			C3DOrigin<?> worldOrigin, CoordSys coordSys, CoordSys pcs
			) throws ProjectionException {
	    // Defaults allowRemove to true, so closing duplicates are trimmed.
	    return toRender(coordinates, maxHeights, worldOrigin, coordSys, pcs, true);
	}
	
	public static float[] toRender(
			double[] coordinates, double[] maxHeights,
			C3DOrigin<?> worldOrigin, CoordSys coordSys, CoordSys pcs,
			boolean allowRemove
			) throws ProjectionException {
	   // The world array comes from toWorld, so trimming and height offsets are already applied
	   // before the origin maps it to render floats.
	   return worldOrigin.wc2render(toWorld(coordinates, maxHeights, coordSys, pcs, allowRemove));
	}

	
	public static double[] toWorld(double[] coordinates, double[] maxHeights,
            CoordSys coordSys, CoordSys pcs) throws ProjectionException {
		// Same default as the render overload: trimming is on.
		return toWorld(coordinates, maxHeights, coordSys, pcs, true);
	}
	
	public static double[] toWorld( double[] coordinates,
			double[] maxHeights, CoordSys coordSys, CoordSys pcs, boolean allowRemove)
			throws ProjectionException {
	    
	    // The trim is only applied when there is more than one point, so it cannot return null
	    // here. Heights are read from index 0, matching the start index passed.
	    if(allowRemove && coordinates.length > 2){
            coordinates = removeRedundandPointsAtEnd(coordinates, maxHeights, 0);
        }

		double[] pcsCoordinates;
		// Input in a non-projected system is read as lon/lat pairs and projected through a
		// LonLatList. Projected input is converted directly from coordSys to pcs.
		if(!coordSys.isPCS()){
    		LonLatList lonLats = new LonLatList();
    		int cnt = coordinates.length / 2;
    		for (int i = 0; i < cnt; i++) {
    			lonLats.addLonLat(coordinates[i * 2], coordinates[i * 2 + 1]);
    		}
    		ToFromWorldLonLatList m = new ToFromWorldLonLatList(pcs);
    		pcsCoordinates = m.toWC(lonLats);
		}else{
			ToFromWorldPCSDouble2D m = new ToFromWorldPCSDouble2D(coordSys, pcs);
			pcsCoordinates = m.toWC(coordinates);
		}
        // The converted array is read as triples, and the height goes into component 1 of each
        // triple after scaling by the source system's meter factor. Example: height 10 with factor
        // 0.3048 adds 3.048. Only the first cnt heights are used, so a trimmed tail's heights are
        // ignored.
        if (maxHeights != null) {
            double m2meter = coordSys.getToMeter();
			int cnt = pcsCoordinates.length / 3;
			for (int i = 0; i < cnt; i++) {
				pcsCoordinates[1 + i * 3] += maxHeights[i] * m2meter;
			}
            return pcsCoordinates;
        }else{
        	return pcsCoordinates;
        }
	}

	
    public static Collection<CEStreetSegment> graphCleanup(
            Collection<CEStreetSegment> streets, CEStreetLayer streetLayer, CEModel ceModel,
            IProgressMonitor monitor, IImportParams importParams) {

        // Each stage is switched on by a boolean param that defaults to false, and its attributes
        // are read under a separate key.
        StreetHeightFixerAttributes heightFixerAttributes  = LayerImportUtilities.getBoolean(importParams, "Run Generate Bridges Tool after Import", false)  
                ? ((StreetHeightFixerAttributes) importParams.get("Generate Bridges Attributes"))
                        : null;
        CurveStraightGraphAttributes curveStraightGraphAttributes = LayerImportUtilities.getBoolean(importParams, "Run Simplify Graph Tool after Import", false)  
                ? ((CurveStraightGraphAttributes) importParams.get("Simplify Graph Attributes"))
                        : null;
        
        GraphCleanupAttributes cleanupAttributes  = LayerImportUtilities.getBoolean(importParams, "Run Graph Cleanup Tool after Import", false)  
                ? ((GraphCleanupAttributes) importParams.get("Cleanup Attributes"))
                        : null;

        // The early cleanup, with fixed attributes, runs only when bridge generation or graph
        // simplification is enabled, so those stages get a pre-cleaned graph.
        boolean doWildCleanup = heightFixerAttributes != null || curveStraightGraphAttributes != null; 
        if (doWildCleanup) {
            //early graph cleanup
            GraphCleanupAttributes graphCleanupAttributes = new GraphCleanupAttributes(false, false, 0, 0,
                    true, 0.01f, 1, false);
            streets = doGraphCleanup(graphCleanupAttributes, streets, streetLayer, ceModel, monitor);
        }


        // The fixer needs init, loadParams and setLayer before run; finishNonModelEdges supplies
        // the segments for the next stage.
        if (heightFixerAttributes != null) {
            StreetHeightFixer op = new StreetHeightFixer();
            op.init(ceModel);
            op.loadParams(streets, heightFixerAttributes);
            op.setLayer(streetLayer);
            op.run(monitor);
            streets = op.finishNonModelEdges();
        }
        
        // Unlike the height fixer, this stage is not given the layer.
        if (curveStraightGraphAttributes != null) {
            CurveStraightGraph op = new CurveStraightGraph();
            op.init(ceModel);
            op.loadParams(streets,curveStraightGraphAttributes);
            op.run(monitor);
            streets = op.finishNonModelEdges();
        }
        
        if(cleanupAttributes != null){
            streets = doGraphCleanup(cleanupAttributes, streets, streetLayer, ceModel, monitor);
        }
        
        return streets;
    }
    
    
    
    /**
     * Runs one GraphCleanupNoModel pass on segments not yet in the model, then rebuilds the
     * collection from the recorded layer changes.
     */
    private static Collection<CEStreetSegment> doGraphCleanup(
            GraphCleanupAttributes graphCleanupAttributes,
            Collection<CEStreetSegment> streets,
            CEStreetLayer streetLayer,
            CEModel ceModel, IProgressMonitor monitor) {
        GraphCleanupNoModel op = new GraphCleanupNoModel(ceModel);
        op.loadParamsNonModelEdges(streets, graphCleanupAttributes, streetLayer, ceModel.getAttributeMap());

        // A failed run is printed and its partial state dropped: the segments come back as given.
        try {
            op.run(monitor);
        } catch (Exception ex) {
            ex.printStackTrace();
            return streets;
        }
        
        // With no algorithm state, the input collection is returned unchanged.
        AlgorithmOperations.AlgorithmState algorithmState = op.getAlgorithmState();
        if (algorithmState != null) {
            // Only the first layer modification is read, because the pass is set up for a single
            // layer.
            AlgorithmOperations.AlgorithmState.LayerModification layerModification = algorithmState.getLayerModifications().values()
                    .iterator().next();

            List<CEStreetSegment> temp = new ArrayList<CEStreetSegment>();
            Set<?> removedObjects = layerModification.getRemovedObjects();
            // Surviving input segments keep their order, and added segments are appended after
            // them. Added objects that are not street segments are dropped.
            for (CEStreetSegment s : streets) {
                if (!removedObjects.contains(s)) {
                    temp.add(s);
                }
            }
            
            

            Set<ICELayerObject> addedObjects = layerModification.getAddedObjects(); 
            for (ICELayerObject o : addedObjects) {
                if(o instanceof CEStreetSegment){
                    temp.add((CEStreetSegment) o);
                }
            }

            // Attributes are finalized only after the new list has been built.
            streets = temp;

            //finalize the attribution:
            algorithmState.dodoAttributes();
            
        }
        return streets;
    }


    

}
