// Stands in for the host application's utility library; not part of the plug-in.
package org.corebounce.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.corebounce.collections.Tuple2;

/** The couples of adjacent list elements (0,1), (1,2), ...; with cyclic, also (last, first). */
public class AdjacentCoupleIterator<T> implements Iterable<Tuple2.Couple<T>> {
    private final List<T> list;
    private final boolean cyclic;

    public AdjacentCoupleIterator(List<T> list, boolean cyclic) {
        this.list = list;
        this.cyclic = cyclic;
    }

    @Override
    public Iterator<Tuple2.Couple<T>> iterator() {
        List<Tuple2.Couple<T>> r = new ArrayList<>();
        int n = list.size();
        for (int i = 0; i + 1 < n; i++) r.add(new Tuple2.Couple<>(list.get(i), list.get(i + 1)));
        if (cyclic && n > 1) r.add(new Tuple2.Couple<>(list.get(n - 1), list.get(0)));
        return r.iterator();
    }
}
