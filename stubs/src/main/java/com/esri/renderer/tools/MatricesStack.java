// Stands in for the host application's renderer; not part of the plug-in.
package com.esri.renderer.tools;

import java.util.ArrayDeque;
import java.util.Deque;

/** Model-view and projection matrix stacks (column-major 4x4). */
public class MatricesStack {
    public static class MatrixStack {
        private double[] current = identity();
        private final Deque<double[]> saved = new ArrayDeque<>();

        static double[] identity() {
            return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        }

        public void pushMatrix() {
            saved.push(current.clone());
        }

        public void popMatrix() {
            if (!saved.isEmpty())
                current = saved.pop();
        }

        public void loadIdentity() {
            current = identity();
        }

        public void load(double[] m) {
            current = m.clone();
        }

        /** current = current * m */
        public void multiply(double[] m) {
            double[] r = new double[16];
            for (int c = 0; c < 4; c++)
                for (int row = 0; row < 4; row++) {
                    double s = 0;
                    for (int k = 0; k < 4; k++)
                        s += current[k * 4 + row] * m[c * 4 + k];
                    r[c * 4 + row] = s;
                }
            current = r;
        }

        public void translate(double x, double y, double z) {
            double[] m = identity();
            m[12] = x;
            m[13] = y;
            m[14] = z;
            multiply(m);
        }

        /** Rotation by angle degrees about the axis (x, y, z). */
        public void rotate(double angle, double x, double y, double z) {
            double len = Math.sqrt(x * x + y * y + z * z);
            if (len == 0)
                return;
            x /= len;
            y /= len;
            z /= len;
            double a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a), t = 1 - c;
            multiply(new double[] { t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0, t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0,
                    t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0, 0, 0, 0, 1 });
        }

        public void getMatrixColumnFirst(double[] out) {
            System.arraycopy(current, 0, out, 0, 16);
        }

        /** The current matrix, written into out (a new array when null). */
        public double[] getCurrent(double[] out) {
            if (out == null)
                out = new double[16];
            getMatrixColumnFirst(out);
            return out;
        }
    }

    private final MatrixStack mv = new MatrixStack();
    private final MatrixStack proj = new MatrixStack();

    public MatrixStack getMv() {
        return mv;
    }

    public MatrixStack getProj() {
        return proj;
    }

    public double[] getMvCurrent(double[] out) {
        return mv.getCurrent(out);
    }

    public double[] getProjCurrent(double[] out) {
        return proj.getCurrent(out);
    }
}
