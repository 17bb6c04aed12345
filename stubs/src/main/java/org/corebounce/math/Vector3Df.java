// Stands in for the host application's math library; not part of the plug-in.
package org.corebounce.math;

public class Vector3Df {
    public static final Vector3Df Y = new Vector3Df(0, 1, 0);

    public final float[] c = new float[3];

    public Vector3Df() {
    }

    public Vector3Df(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3Df(float[] v) {
        set(v);
    }

    public Vector3Df(Vector3Df v) {
        set(v);
    }

    public float x() { return c[0]; }

    public float z() { return c[2]; }

    public Vector3Df set(float x, float y, float z) {
        c[0] = x; c[1] = y; c[2] = z;
        return this;
    }

    public Vector3Df set(float[] v) {
        return set(v[0], v[1], v[2]);
    }

    public Vector3Df set(Vector3Df v) {
        return set(v.c);
    }

    private static Vector3Df out(Vector3Df out) {
        return out == null ? new Vector3Df() : out;
    }

    /** Returns a new vector this + v. */
    public Vector3Df add(Vector3Df v) {
        return add(v, null);
    }

    /** Writes this + v into out (a new vector when null) and returns it; out may be this or v. */
    public Vector3Df add(Vector3Df v, Vector3Df out) {
        return out(out).set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
    }

    public Vector3Df sub(Vector3Df v) {
        return sub(v, null);
    }

    public Vector3Df sub(Vector3Df v, Vector3Df out) {
        return out(out).set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
    }

    public Vector3Df mul(float s, Vector3Df out) {
        return out(out).set(c[0] * s, c[1] * s, c[2] * s);
    }

    public Vector3Df cross(Vector3Df v, Vector3Df out) {
        return out(out).set(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
    }

    public Vector3Df negate(Vector3Df out) {
        return out(out).set(-c[0], -c[1], -c[2]);
    }

    public Vector3Df negateEq() {
        return negate(this);
    }

    public Vector3Df addEq(float x, float y, float z) {
        return set(c[0] + x, c[1] + y, c[2] + z);
    }

    public Vector3Df addEq(float[] v) {
        return addEq(v[0], v[1], v[2]);
    }

    public Vector3Df mulEq(float s) {
        return set(c[0] * s, c[1] * s, c[2] * s);
    }

    public float dot(Vector3Df v) {
        return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
    }

    public float lengthSquared() {
        return dot(this);
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    /** Length in the plane of axis 0 and the given axis (2: the horizontal x/z plane). */
    public float length2d(int axis) {
        return (float) Math.sqrt(c[0] * c[0] + c[axis] * c[axis]);
    }

    /** Scales this to unit length (a zero vector stays zero) and returns this. */
    public Vector3Df normalize() {
        float l = length();
        return l > 0 ? mulEq(1f / l) : this;
    }

    /** Scales this to the given length and returns this. */
    public Vector3Df toLength(float len) {
        normalize();
        return mulEq(len);
    }

    public float distance(Vector3Df v) {
        float dx = c[0] - v.c[0], dy = c[1] - v.c[1], dz = c[2] - v.c[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Angle between this and v in radians, in [0, pi]. */
    public float angle(Vector3Df v) {
        double l = Math.sqrt((double) lengthSquared() * v.lengthSquared());
        if (l == 0) return 0;
        return (float) Math.acos(Math.max(-1, Math.min(1, dot(v) / l)));
    }

    public void toArray(float[] dst, int off) {
        dst[off] = c[0]; dst[off + 1] = c[1]; dst[off + 2] = c[2];
    }
}
