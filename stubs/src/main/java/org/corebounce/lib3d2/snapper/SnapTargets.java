// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.snapper;

import java.util.EnumSet;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

/** What a tool snaps to; tools override the object checks. */
public class SnapTargets {
    public enum SnapTarget { GRAPH, SHAPE, FEATURES, TERRAIN, GUIDES }

    public enum SnappingType { VERTICES, EDGES, GUIDES, STREET_FEATURES }

    private final EnumSet<SnapTarget> targets = EnumSet.noneOf(SnapTarget.class);
    private final EnumSet<SnappingType> types = EnumSet.allOf(SnappingType.class);
    private boolean allowDisable;

    public SnapTargets snapTo(SnapTarget... t) {
        for (SnapTarget s : t)
            targets.add(s);
        return this;
    }

    /** Lets the user switch snapping off for this tool. */
    public SnapTargets allowDisable() {
        allowDisable = true;
        return this;
    }

    public boolean isDisableAllowed() {
        return allowDisable;
    }

    public boolean isTargetEnabled(SnapTarget t) {
        return targets.contains(t);
    }

    public void enableSnappingToType(SnappingType t) {
        types.add(t);
    }

    public void disableSnappingToType(SnappingType t) {
        types.remove(t);
    }

    public boolean isSnappingTypeEnabled(SnappingType t) {
        return types.contains(t);
    }

    public boolean checkObjectForValidSnap(IC3DIntersectableObject object) {
        return true;
    }

    public boolean isValidSnap(IC3DIntersectableObject object, Vector3Df snapPosition) {
        return checkObjectForValidSnap(object);
    }
}
