/*
 * Non-editable attribute row labelled with dashes; the index keeps each separator's name distinct.
 */
package com.talmetra.cestreet.inspectors;

public class SeparatorRow extends AttributeSourceRow {
    protected SeparatorRow(int i) {
        super("-------"+i, "-------"+i, null, null, "-------");
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
