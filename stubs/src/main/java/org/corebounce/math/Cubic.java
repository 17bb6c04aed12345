// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

/** A 1D cubic x(t) = [t^3 t^2 t 1] * basis * geometry. */
public class Cubic {
    public static final double[][] BEZIER = {
        {-1, 3, -3, 1},
        {3, -6, 3, 0},
        {-3, 3, 0, 0},
        {1, 0, 0, 0}};

    /** Polynomial coefficients of t^3, t^2, t, 1. */
    private final double[] coef = new double[4];

    public Cubic(double[][] basis, double[] geometry) {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                coef[i] += basis[i][j] * geometry[j];
    }

    public double eval(double t) {
        return ((coef[0] * t + coef[1]) * t + coef[2]) * t + coef[3];
    }

    /** The first derivative dx/dt. */
    public double eval2(double t) {
        return (3 * coef[0] * t + 2 * coef[1]) * t + coef[2];
    }
}
