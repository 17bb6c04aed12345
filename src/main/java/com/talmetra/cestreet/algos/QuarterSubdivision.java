/*
 * Keeps a border polygon of nodes and an ordered work list for growing streets inside it. The
 * constructor stores the border order and its x-z centroid. init sorts the border nodes by
 * distance to a chosen centre into listSubdivNodes and resets the cursors. getNode moves nodeIdx
 * past nodes that are full or have used up their tries, and insertNode puts new nodes at
 * insertIdx, just after the cursor, so they are reached soon. inside tests a point against the
 * border polygon unless outsideQuarter is set.
 */
package com.talmetra.cestreet.algos;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.corebounce.collections.CollectionUtilities;

public class QuarterSubdivision<E extends CEGraphEdge<N>,N extends CEGraphNode> {
	/**
	 * The border nodes are kept in their given order, which sets the polygon edges for inside and
	 * the tie order in CenterComp.
	 */
	private LinkedList<N> listNodes=new LinkedList<N>();
	
	public LinkedList<N> listSubdivNodes=new LinkedList<N>();
	public float[] quarterCenter=new float[2];
	
	private int nodeIdx;
	private int insertIdx;
	private boolean outsideQuarter;
	
	public QuarterSubdivision(ArrayList<N> nodes, boolean outqt) {
		quarterCenter[0]=0.0f;
		quarterCenter[1]=0.0f;
		
		for (N node : nodes) {
			listNodes.add(node);
			quarterCenter[0]+=node.getPosition()[0];
			quarterCenter[1]+=node.getPosition()[2];
		}
		
		// An empty node list makes this 0/0, which leaves the centre as NaN.
		quarterCenter[0]/=nodes.size();
		quarterCenter[1]/=nodes.size();

		outsideQuarter=outqt;
	}

//	sort the border nodes by distance to the given center and start the quarter
	
	public void init(float[] qcenter) {
		// Nodes equally far from the center keep their border order, so the TreeSet drops none.
		TreeSet<N> sorted = new TreeSet<N>(new CenterComp(qcenter));
		CollectionUtilities.addAll(sorted , listNodes);
		
		CollectionUtilities.addAll(listSubdivNodes , sorted);
		
		start();
	}
	
	public void start() {
		nodeIdx=0;
		// insertIdx starts one past the cursor, so inserted nodes come right after the current
		// node.
		insertIdx=1;
	}
	
	public void insertNode(N node) {
		// The index moves on after each insert, so a run of inserts keeps its order: with [A,B,C]
		// and insertIdx 1, inserting X and then Y gives [A,X,Y,B,C].
		listSubdivNodes.add(insertIdx++, node);
	}
	
	public void next() {
		nodeIdx++;
		// This keeps insertIdx ahead of the cursor, unless insertIdx is already at the end of the
		// list.
		if (nodeIdx==insertIdx && insertIdx!=listSubdivNodes.size())
			insertIdx++;
	}	
	
	public N getNode(final Map<N,List<E>> nodeSegs, final Map<N,NodeDevInfo> nodeDevInfo) {
		// The non-short-circuit | evaluates both tests, so both maps must hold an entry for every
		// node in the list.
		while (	nodeIdx!=listSubdivNodes.size() &&
				( 	(nodeSegs.get(listSubdivNodes.get(nodeIdx)).size()>3)
					| (nodeDevInfo.get(listSubdivNodes.get(nodeIdx)).numDevTries >= StreetDeveloper.MAX_NUM_DEV_TRIES)
				) 
		) {
			nodeIdx++;
			if (nodeIdx==insertIdx && insertIdx!=listSubdivNodes.size())
				insertIdx++;
		}
		
		if (nodeIdx==listSubdivNodes.size())
			return null;
		else
			return listSubdivNodes.get(nodeIdx);
	}
	
	public boolean isOnBorder(N node) {
		// This is a linear search of the border list.
		return listNodes.contains(node);
	}
	
	public boolean inside(final float x[]) {
		if (outsideQuarter)
			return true;
		
		// A point exactly on a border node counts as inside, whatever the crossing count says.
		for (N node : listNodes)
			if (node.getPosition()[0]==x[0] && node.getPosition()[2]==x[1])
				return true;
		
		// j starts at the last node, so the closing edge from the last node back to the first is
		// also tested.
		int n=listNodes.size(); // Horizontal ray to the right 
		float X,Y; 
		
		X=x[0];Y=x[1];
		
		CEGraphNode[] ya = listNodes.toArray(new CEGraphNode[n]); 
		int i=0,j=n-1;boolean oddNODES=false; 
		
		for (i=0; i<n; i++) { 
			// The edge from j to i must cross the line z=Y. The half-open test counts a vertex
			// lying exactly on that line once, not twice.
			if ((ya[i].getPosition()[2]<Y && ya[j].getPosition()[2]>=Y) || (ya[j].getPosition()[2]<Y && ya[i].getPosition()[2]>=Y)) { 
				// This is the x where the edge meets z=Y; each crossing left of X flips the
				// parity. For the square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the
				// left edge crosses, at x=0, so the point is inside.
				if (ya[i].getPosition()[0]+(Y-ya[i].getPosition()[2])/(ya[j].getPosition()[2]-ya[i].getPosition()[2])*(ya[j].getPosition()[0]-ya[i].getPosition()[0])<X) { 
					oddNODES=!oddNODES; 
				} 
			} 
			j=i; 
		} 
		
		return oddNODES; 
	}
	
	public class CenterComp implements Comparator<N> {
		public float[] center;
		
		public CenterComp(float[] centeri) {
			center=centeri;
		}
		
		@Override
		public int compare(N o1, N o2) {
			// Squared distances are enough for ordering, so no square root is taken.
			double dst1=Math.pow(o1.getPosition()[0]-center[0], 2.0) + Math.pow(o1.getPosition()[2]-center[1], 2.0);
			double dst2=Math.pow(o2.getPosition()[0]-center[0], 2.0) + Math.pow(o2.getPosition()[2]-center[1], 2.0);
			
			if (dst1<dst2) return -1;
			else if (dst1>dst2) return 1;
			else return Integer.compare(listNodes.indexOf(o1), listNodes.indexOf(o2));
		}
	}

}
