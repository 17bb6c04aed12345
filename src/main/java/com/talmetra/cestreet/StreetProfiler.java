/*
 * Runs endless timing loops over the street model and prints, for each pass, the pass number, the
 * running average time per pass and the time of that pass alone. main registers the current thread
 * as the SWT thread and then starts loadCEJ, which loads a scene and repeatedly marks all layer
 * objects as transformed and flushes the changes. createFreewayLoop builds, queries and removes a
 * random freeway junction on each pass. loadCEJ stops only on a Throwable, which it prints;
 * createFreewayLoop has no exit.
 */
package com.talmetra.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.geometry.streets.TransitionGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.threads.EXE;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.runtime.NullProgressMonitor;

public class StreetProfiler {
	public static void main(String [] args)
	{
		// Registers this thread with EXE before any model is loaded, so the load and the change
		// flushes below run on the registered SWT thread.
		EXE.setSWTThread(Thread.currentThread());
		loadCEJ();
	}
	
	public static void loadCEJ()
	{
		try {
			NullProgressMonitor mon = new NullProgressMonitor();
			CEModel cm = CEModelProvider.loadFromFile(new File("/Users/sample/CityEngine/my_city/scenes/my_city2.cej"), mon);
			int i = 0;
			final long t0 = System.nanoTime();
			while (true)
			{
				final long tt0 = System.nanoTime();
				for (final CELayer layer : cm.getLayers())
				{
					// Queues a TRANSFORMED change for every object of every layer; the flush that
					// follows processes them, so each pass times one change to all objects.
					cm.getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, layer.getLayerObjects());
				}
				cm.getChangeCore().flushAllCores();
				// Average time per pass since the start, in units of 10 ms (nanoseconds divided by
				// 1e7): 3e8 ns after three passes (i = 2) gives 3e8 / (1e7 * 3) = 10.
				final double dt = ((double)(System.nanoTime() - t0)) / (1e7 * ((double)(1 + i)));
				// Time of this pass alone, in the same 10 ms units.
				final double ttdt = ((double)(System.nanoTime() - tt0)) / 1e7;
				System.out.println((i++) + " " + dt + "(" + ttdt + ")");
			}
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void createFreewayLoop()
	{
		int i = 0;
		final long t0 = System.nanoTime();
		
		CEModel cm = new CEModel(null);
		
		while (true)
		{
			final long tt0 = System.nanoTime();
			
			// Each pass builds a fresh layer, data provider and star of nodes, then removes them
			// at the end, so the model does not grow from pass to pass.
			CEStreetLayer layer = new CEStreetLayer();
			cm.addLayer(layer);
			
			FrozenAttributes na = new FrozenAttributes(cm);
			final SimpleDataProvider dp = new SimpleDataProvider(layer, layer.getGraphContext()._getNode2Seg(), na);
			
			Collection objects = new ArrayList<>();
			
			CEStreetNode n0 = new CEStreetNode(cm, 0, 0, 0);
			objects.add(n0);
			setUser(cm, n0, "/ce/crossing/type", TransitionGenerator.TransitionContext.NodeType.FREEWAY.toString());
			
			// The bound is redrawn at every check, so the number of spokes changes from pass to
			// pass, from none up to at most ten.
			for (int ii = 0; ii < Math.random() * 10; ii++) {
				double t = Math.random() * 2 * Math.PI;
				double r = Math.random() * 50;
				CEStreetNode n1 = new CEStreetNode(cm, (float)(Math.cos(t) * r), (float)(Math.random() * 10 - 5), (float)(Math.sin(t) * r) );
				objects.add(n1 );
				final CEStreetSegment ss;
				// Picks the segment direction at random, so the hub is sometimes node0 and
				// sometimes node1.
				if (Math.random() < 0.5)
					ss = new CEStreetSegment(cm, n0, n1);
				else
					ss = new CEStreetSegment(cm, n1, n0);
				
				objects.add(ss);
	
				setUser(cm, ss, "/ce/street/streetWidth", Math.random() * 6);
				setUser(cm, ss, "/ce/street/sidewalkWidthLeft", Math.random() * 6);
				setUser(cm, ss, "/ce/street/sidewalkWidthRight", Math.random() * 6);
				setUser(cm, ss, "/ce/street/streetOffset", Math.random() * 6);
			}
			
			layer.modify(objects, Collections.emptySet(), false);
	
			// Requests the hub node's transition, the work this loop measures.
			dp.getTransition(n0);
			
			cm.removeLayer(layer, true);
			// Attribute entries written by setUser are removed separately from the layer.
			cm.getAttributeMap().removeAll(objects);
			
			final double dt = ((double)(System.nanoTime() - t0)) / (1e7 * ((double)(1 + i)));
			final double ttdt = ((double)(System.nanoTime() - tt0)) / 1e7;
			System.out.println((i++) + " " + dt + "(" + ttdt + ")");
		}
	}

	private static void setUser(CEModel model, final IAttributeObject object, final String attr, final String value) {
		// Writes the user UUID under the attribute name plus ".src" before writing the value,
		// marking the value as set by the user.
		model.getAttributeMap().put(object, attr + ".src", UUIDGen.asBinaryString(CEObjectAttributeMap.USER_UUID));
		model.getAttributeMap().put(object, attr, value);
	}
	
	private static void setUser(CEModel model, final IAttributeObject object, final String attr, final double value) {
		model.getAttributeMap().put(object, attr + ".src", UUIDGen.asBinaryString(CEObjectAttributeMap.USER_UUID));
		model.getAttributeMap().put(object, attr, value);
	}
	
}
