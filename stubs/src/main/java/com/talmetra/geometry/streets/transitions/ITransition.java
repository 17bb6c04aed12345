// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets.transitions;

import com.talmetra.geometry.streets.ConnectorParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Vector3Df;

/** The shape of one street node (junction, joint, dead end) computed from its connectors. */
public interface ITransition {
    enum ConnectionType { STREET, SIDEWALK_LEFT, SIDEWALK_RIGHT }

    /** Cut line of one part of connector idx, seen looking from the node into the segment. */
    class Connection {
        public final Vector3Df left = new Vector3Df();
        public final Vector3Df right = new Vector3Df();
        /** Point of the segment's graph line on the cut. */
        public final Vector3Df center = new Vector3Df();
        /** Unit direction from the node into the segment. */
        public final Vector3Df dir = new Vector3Df();
        /** What the segment connects to at this end. */
        public String attr;
    }

    class Result {
        public final List<C3DGeometry> geometries = new ArrayList<>();
        public final List<String> startRules = new ArrayList<>();
        public final List<Map<String, Object>> objAttribs = new ArrayList<>();
        public boolean hasGeometries;
        public ConnectorParams.EntryParams[] transitionEntries;
    }

    Connection getConnection(int idx, ConnectionType type, float precision);

    /** The relative curve handle of connector idx (as stored on the segment). */
    Vector3Df getCurveHandle(int idx);

    /** Appends the outer corner points between connector idx and connector idx-1; returns their count. */
    int getContour(int idx, float precision, FloatList out);

    void create(float precision, Result result);

    Vector3Df getOffsetCenter();
}
