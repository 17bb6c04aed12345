// Stands in for the host application's mouse position vector; not part of the plug-in.
package org.corebounce.ui.hid;

import org.corebounce.math.Vector2Df;

/** A pointer position in SWT coordinates (y down) of a viewport of the given height. */
public class UIVector {
    public final float x, y;
    public final float viewportHeight;

    public UIVector(float x, float y, float viewportHeight) {
        this.x = x;
        this.y = y;
        this.viewportHeight = viewportHeight;
    }

    public UIVector(float x, float y) {
        this(x, y, 0);
    }

    public float distanceSWT(UIVector other) {
        float dx = x - other.x, dy = y - other.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** The position in GL coordinates (y up). */
    public Vector2Df getGL() {
        return new Vector2Df(x, viewportHeight - y);
    }
}
