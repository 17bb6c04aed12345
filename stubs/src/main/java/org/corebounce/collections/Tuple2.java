// Stands in for the host application's collections library; not part of the plug-in.
package org.corebounce.collections;

public class Tuple2<A, B> {
    public A left;
    public B right;

    public Tuple2(A left, B right) {
        this.left = left;
        this.right = right;
    }

    /** A pair of two values of the same type. */
    public static class Couple<T> extends Tuple2<T, T> {
        public Couple(T left, T right) {
            super(left, right);
        }
    }
}
