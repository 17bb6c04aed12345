// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.trans;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector3Df;

/**
 * The world position (double precision) of the render-space origin: render = world - origin, in
 * floats. Moving the origin shifts every registered relocatable by the opposite offset.
 */
public class C3DOrigin<T> {
    private final T owner;
    private double x, y, z;
    private boolean canRelocate = true;
    private final List<IC3DRelocatable> relocatables = new ArrayList<>();

    public C3DOrigin(T owner) {
        this.owner = owner;
    }

    public C3DOrigin() {
        this(null);
    }

    public T getOwner() {
        return owner;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float wc2renderX(double wx) {
        return (float) (wx - x);
    }

    public float wc2renderY(double wy) {
        return (float) (wy - y);
    }

    public float wc2renderZ(double wz) {
        return (float) (wz - z);
    }

    public Vector3Df wc2render(double wx, double wy, double wz) {
        return new Vector3Df(wc2renderX(wx), wc2renderY(wy), wc2renderZ(wz));
    }

    /** Packed xyz world coordinates to render coordinates. */
    public float[] wc2render(double[] wc) {
        float[] r = new float[wc.length];
        for (int i = 0; i + 2 < wc.length; i += 3) {
            r[i] = wc2renderX(wc[i]);
            r[i + 1] = wc2renderY(wc[i + 1]);
            r[i + 2] = wc2renderZ(wc[i + 2]);
        }
        return r;
    }

    public double render2wcX(float rx) {
        return rx + x;
    }

    public double render2wcY(float ry) {
        return ry + y;
    }

    public double render2wcZ(float rz) {
        return rz + z;
    }

    /** Packed xyz render coordinates to world coordinates. */
    public double[] render2wc(float[] r) {
        double[] wc = new double[r.length];
        for (int i = 0; i + 2 < r.length; i += 3) {
            wc[i] = render2wcX(r[i]);
            wc[i + 1] = render2wcY(r[i + 1]);
            wc[i + 2] = render2wcZ(r[i + 2]);
        }
        return wc;
    }

    public Render2WC render2wc(Vector3Df r) {
        return new Render2WC(render2wcX(r.c[0]), render2wcY(r.c[1]), render2wcZ(r.c[2]));
    }

    /** A world position; its text is "(x, y, z)". */
    public static final class Render2WC {
        public final double x, y, z;

        Render2WC(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ", " + z + ")";
        }
    }

    public boolean canRelocate() {
        return canRelocate;
    }

    public void setCanRelocate(boolean canRelocate) {
        this.canRelocate = canRelocate;
    }

    public void addRelocatable(IC3DRelocatable r) {
        if (!relocatables.contains(r))
            relocatables.add(r);
    }

    public void removeRelocatable(IC3DRelocatable r) {
        relocatables.remove(r);
    }

    /** Moves the origin to the world position; relocatables shift by (old - new). Refused while relocation is prevented. */
    public boolean moveTo(double nx, double ny, double nz) {
        if (!canRelocate)
            return false;
        double dx = x - nx, dy = y - ny, dz = z - nz;
        x = nx;
        y = ny;
        z = nz;
        for (IC3DRelocatable r : new ArrayList<>(relocatables))
            r.relocate(dx, dy, dz);
        return true;
    }
}
