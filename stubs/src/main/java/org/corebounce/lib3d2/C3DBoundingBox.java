// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

/**
 * Keeps an axis-aligned box as min and max corners in one array; it starts empty, with min at the
 * largest float and max at its negative, so the first added point sets both, and while it is empty
 * its extents are zero and its intersection tests false.
 */
public class C3DBoundingBox {
    /** min x, y, z followed by max x, y, z; empty while min > max. */
    public final float[] ext = new float[6];

    public C3DBoundingBox() {
        reset();
    }

    public C3DBoundingBox(float[] point) {
        reset();
        add(point);
    }

    public C3DBoundingBox(C3DBoundingBox box) {
        set(box);
    }

    public C3DBoundingBox reset() {
        ext[0] = ext[1] = ext[2] = Float.MAX_VALUE;
        ext[3] = ext[4] = ext[5] = -Float.MAX_VALUE;
        return this;
    }

    public C3DBoundingBox set(C3DBoundingBox box) {
        if (box == null)
            return reset();
        System.arraycopy(box.ext, 0, ext, 0, 6);
        return this;
    }

    public boolean isValid() {
        return ext[0] <= ext[3] && ext[1] <= ext[4] && ext[2] <= ext[5];
    }

    public C3DBoundingBox add(float x, float y, float z) {
        ext[0] = Math.min(ext[0], x);
        ext[1] = Math.min(ext[1], y);
        ext[2] = Math.min(ext[2], z);
        ext[3] = Math.max(ext[3], x);
        ext[4] = Math.max(ext[4], y);
        ext[5] = Math.max(ext[5], z);
        return this;
    }

    /** Adds the first point, or every point of a packed xyz array. */
    public C3DBoundingBox add(float[] p) {
        for (int i = 0; i + 2 < p.length; i += 3)
            add(p[i], p[i + 1], p[i + 2]);
        return this;
    }

    public C3DBoundingBox add(Vector3Df p) {
        return add(p.c[0], p.c[1], p.c[2]);
    }

    public C3DBoundingBox add(C3DBoundingBox box) {
        if (box != null && box.isValid()) {
            add(box.ext[0], box.ext[1], box.ext[2]);
            add(box.ext[3], box.ext[4], box.ext[5]);
        }
        return this;
    }

    public C3DBoundingBox enlarge(float d) {
        for (int i = 0; i < 3; i++) {
            ext[i] -= d;
            ext[3 + i] += d;
        }
        return this;
    }

    public void setMinMaxY(float min, float max) {
        ext[1] = min;
        ext[4] = max;
    }

    public Vector3Df getCenter() {
        return new Vector3Df((ext[0] + ext[3]) * 0.5f, (ext[1] + ext[4]) * 0.5f, (ext[2] + ext[5]) * 0.5f);
    }

    public float getExtent(int axis) {
        return isValid() ? ext[3 + axis] - ext[axis] : 0;
    }

    public float getExtentMax() {
        return Math.max(getExtent(0), Math.max(getExtent(1), getExtent(2)));
    }

    public boolean intersects(C3DBoundingBox o) {
        if (o == null || !isValid() || !o.isValid())
            return false;
        for (int i = 0; i < 3; i++)
            if (ext[i] > o.ext[3 + i] || o.ext[i] > ext[3 + i])
                return false;
        return true;
    }

    public boolean contains(float x, float y, float z) {
        return x >= ext[0] && x <= ext[3] && y >= ext[1] && y <= ext[4] && z >= ext[2] && z <= ext[5];
    }

    @Override
    public String toString() {
        return "[" + ext[0] + "," + ext[1] + "," + ext[2] + " .. " + ext[3] + "," + ext[4] + "," + ext[5] + "]";
    }
}
