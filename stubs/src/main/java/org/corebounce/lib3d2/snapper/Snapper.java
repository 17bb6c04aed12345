// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

import com.talmetra.cemodel.CEGraphEdge;

/**
 * Snaps the pointer, within RADIUS pixels in the x-z plane, to (in this order of preference) the
 * vertices of visible vertex providers (graph nodes have one), their segments, the hit points of
 * the other visible objects under the pointer (by their ray test; graph edges too), then the snap
 * features. Graph elements need the GRAPH target, other objects the SHAPE target.
 */
public class Snapper {
    public static final float RADIUS = 10f;

    private final List<SnapFeature> features = new ArrayList<>();
    private boolean enabled = true;
    private SnapResults last;

    public void setSnapFeatures(Collection<SnapFeature> f) {
        features.clear();
        features.addAll(f);
    }

    public List<SnapFeature> getSnapFeatures() {
        return new ArrayList<>(features);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled(AbstractToolDispatcher.Options options) {
        return enabled && (options == null || !options.isSnappingSuppressed());
    }

    public SnapResults getLastResults() {
        return last;
    }

    public void unsnap(AbstractToolDispatcher<?> dispatcher) {
        last = null;
    }

    public SnapResults snap(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pointer, Vector3Df reference, SnapTargets targets) {
        last = new SnapResults(null, null, null);
        if (!isEnabled(dispatcher == null ? null : dispatcher.getOptions()))
            return last;
        Vector3Df p = ToolUtilities.mapToTerrain(context, pointer);
        float tol = context.mapViewportToRenderScale(p, RADIUS);
        boolean objects = targets == null || targets.isTargetEnabled(SnapTargets.SnapTarget.GRAPH) || targets.isTargetEnabled(SnapTargets.SnapTarget.SHAPE);
        if (objects) {
            float[] pick = context.getPickMatrix(pointer, RADIUS);
            Vector3Df ro = new Vector3Df(), rd = new Vector3Df();
            context.getViewRay(pointer, ro, rd);
            for (int pass = 0; pass < 3; pass++) {
                float best = tol;
                Vector3Df bestPos = null;
                IC3DIntersectableObject bestObj = null;
                for (IC3DObject o : context.getVisibleObjects()) {
                    if (targets != null && (!targets.isTargetEnabled(o instanceof IC3DGraphElement ? SnapTargets.SnapTarget.GRAPH : SnapTargets.SnapTarget.SHAPE)
                            || !targets.checkObjectForValidSnap(o)))
                        continue;
                    Vector3Df q = pass == 0 ? nearestVertex(o, p) : pass == 1 ? nearestOnSegments(o, p) : rayHit(context, o, pick, ro, rd);
                    if (q == null)
                        continue;
                    float d = distXZ(p, q);
                    if (d <= best && (targets == null || targets.isValidSnap(o, q))) {
                        best = d;
                        bestPos = q;
                        bestObj = o;
                    }
                }
                if (bestPos != null)
                    return last = new SnapResults(bestPos, bestObj, null);
            }
        }
        if (targets == null || targets.isTargetEnabled(SnapTargets.SnapTarget.FEATURES)) {
            float best = tol;
            SnapFeature bestF = null;
            Vector3Df bestPos = null;
            for (SnapFeature f : features) {
                if (targets != null && (f.getType() == SnapFeature.SnapFeatureType.STREET_ORTHO || f.getType() == SnapFeature.SnapFeatureType.STREET_PROLONGATION)
                        && !targets.isSnappingTypeEnabled(SnapTargets.SnappingType.STREET_FEATURES))
                    continue;
                Vector3Df q = f.project(p);
                float d = distXZ(p, q);
                if (d <= best) {
                    best = d;
                    bestF = f;
                    bestPos = q;
                }
            }
            if (bestPos != null)
                return last = new SnapResults(bestPos, null, bestF);
        }
        return last;
    }

    private static Vector3Df rayHit(C3DContext context, IC3DObject o, float[] pick, Vector3Df origin, Vector3Df dir) {
        if (o instanceof IC3DVertexProvider && !(o instanceof CEGraphEdge))
            return null;
        IC3DIntersectableObject.RayIntersectionResult r = new IC3DIntersectableObject.RayIntersectionResult();
        if (!o.getRayIntersection(context, pick, IC3DIntersectableObject.IntersectionModeRay.OBJECT, origin, dir, r))
            return null;
        IC3DIntersectableObject.RayIntersectionResult.Entry e = r.getClosest();
        return e == null || e.isect == null ? null : new Vector3Df(e.isect);
    }

    private static float distXZ(Vector3Df a, Vector3Df b) {
        float dx = a.c[0] - b.c[0], dz = a.c[2] - b.c[2];
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    private static float[] vertices(Object o) {
        if (o instanceof Line3Df)
            return new float[] { ((Line3Df) o).p0.c[0], ((Line3Df) o).p0.c[1], ((Line3Df) o).p0.c[2], ((Line3Df) o).p1.c[0], ((Line3Df) o).p1.c[1],
                    ((Line3Df) o).p1.c[2] };
        // graph edges (vertex providers for the inspector) are snapped to by their ray intersection, nodes by their vertex
        if (o instanceof IC3DVertexProvider && !(o instanceof CEGraphEdge)) {
            IC3DVertexProvider vp = (IC3DVertexProvider) o;
            float[] v = new float[3 * vp.getVertexCount()];
            vp.copyVertices(v, 0);
            return v;
        }
        return null;
    }

    private static Vector3Df nearestVertex(Object o, Vector3Df p) {
        float[] v = vertices(o);
        if (v == null)
            return null;
        Vector3Df best = null;
        float bd = Float.MAX_VALUE;
        for (int i = 0; i + 2 < v.length; i += 3) {
            Vector3Df q = new Vector3Df(v[i], v[i + 1], v[i + 2]);
            float d = distXZ(p, q);
            if (d < bd) {
                bd = d;
                best = q;
            }
        }
        return best;
    }

    private static Vector3Df nearestOnSegments(Object o, Vector3Df p) {
        float[] v = vertices(o);
        if (v == null)
            return null;
        Vector3Df best = null;
        float bd = Float.MAX_VALUE;
        for (int i = 0; i + 5 < v.length; i += 3) {
            float dx = v[i + 3] - v[i], dy = v[i + 4] - v[i + 1], dz = v[i + 5] - v[i + 2], l2 = dx * dx + dz * dz;
            float t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.c[0] - v[i]) * dx + (p.c[2] - v[i + 2]) * dz) / l2));
            Vector3Df q = new Vector3Df(v[i] + t * dx, v[i + 1] + t * dy, v[i + 2] + t * dz);
            float d = distXZ(p, q);
            if (d < bd) {
                bd = d;
                best = q;
            }
        }
        return best;
    }
}
