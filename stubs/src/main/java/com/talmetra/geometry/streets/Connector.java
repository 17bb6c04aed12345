// Stands in for the host application's street geometry engine; not part of the plug-in.
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;
import com.talmetra.geometry.streets.transitions.TransitionUtilities;

import org.corebounce.collections.FloatList;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;

/** Builds the shapes of a street segment between the transitions of its two nodes. */
public abstract class Connector {

    public static class Result {
        public boolean valid;
        public C3DGeometry street;
        public C3DGeometry sidewalkLeft;
        public C3DGeometry sidewalkRight;
        public StreetCubic centerCubic;
        public StreetCubic offsetCubic;
    }

    /** Cubic from p0 to p1; t0 and t1 are the absolute handles at p0 and p1 (pointing into the curve). */
    public static class StreetCubic {
        public final Vector3Df p0 = new Vector3Df();
        public final Vector3Df t0 = new Vector3Df();
        public final Vector3Df p1 = new Vector3Df();
        public final Vector3Df t1 = new Vector3Df();
        public float precision;
        public final Cubic3D cubic = new Cubic3D();

        public StreetCubic(Vector3Df p0, Vector3Df t0, Vector3Df p1, Vector3Df t1, float precision) {
            this.p0.set(p0);
            this.t0.set(t0);
            this.p1.set(p1);
            this.t1.set(t1);
            this.precision = precision;
            TransitionUtilities.cubic(this.p0, this.t0, this.p1, this.t1, cubic);
        }

        public void relocate(double dx, double dy, double dz) {
            p0.addEq((float) dx, (float) dy, (float) dz);
            p1.addEq((float) dx, (float) dy, (float) dz);
            TransitionUtilities.cubic(p0, t0, p1, t1, cubic);
        }
    }

    public abstract Result create(ConnectorParams params);

    /**
     * Appends the outer sidewalk border on the left of travel from the cut at t0 (connection c0) to
     * the cut at t1 (connection c1); returns the number of points appended.
     */
    public abstract int getContour(ITransition t0, ITransition t1, int c0, int c1, float precision, FloatList out);
}
