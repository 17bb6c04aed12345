// Stands in for the host application's snapping helper; not part of the plug-in.
package com.talmetra.ceui.tools;

import java.util.Collection;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.math.Vector3Df;

/** Builds snap features for a view's snapper and hands them to it. */
public class CESnapper {
    private final Snapper snapper;

    public CESnapper(Snapper snapper) {
        this.snapper = snapper;
    }

    public Snapper getSnapper() {
        return snapper;
    }

    public void setSnapFeatures(Collection<SnapFeature> features) {
        snapper.setSnapFeatures(features);
    }

    /** Guides through the reference point along the horizontal axes; none without a reference point. */
    public void createFeaturesOfAdHocGuides(Collection<SnapFeature> features, Vector3Df reference, C3DContext context) {
        if (reference == null) return;
        features.add(new SnapFeature(SnapFeature.SnapFeatureType.GUIDE, reference, new Vector3Df(1, 0, 0), null));
        features.add(new SnapFeature(SnapFeature.SnapFeatureType.GUIDE, reference, new Vector3Df(0, 0, 1), null));
    }

    /** The reference point itself, onto which lines through it project; none without a reference point. */
    public static void addProjectionOnLineFeature(Collection<SnapFeature> features, Vector3Df reference) {
        if (reference != null) features.add(new SnapFeature(SnapFeature.SnapFeatureType.PROJECTION_ON_LINE, reference, null, null));
    }

    /** A line through the origin along the direction, contributed by a street. */
    public static void addStreetFeature(Collection<SnapFeature> features, Vector3Df origin, Vector3Df direction, Object street,
            SnapFeature.SnapFeatureType type) {
        features.add(new SnapFeature(type, origin, direction, street));
    }
}
