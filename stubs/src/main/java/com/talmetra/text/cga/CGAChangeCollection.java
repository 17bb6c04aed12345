// Stands in for the host application's collection of function code edits; not part of the plug-in.
package com.talmetra.text.cga;

import com.esri.lang.cga.ast.FunctionInstance;
import com.talmetra.lang.cga.CGAFunctionEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Text edits on function code documents, applied together (later offsets first, so earlier ones stay valid). */
public class CGAChangeCollection {
    private record Edit(CGAFunctionEnvironment env, int offset, int length, String text) {
    }

    private final List<Edit> edits = new ArrayList<>();

    public CGAChangeCollection(String label, boolean undoable) {
        // the label and undo flag only matter to the host's undo history
    }

    /** Replaces the whole declaration of fi. */
    public void replaceFull(FunctionInstance fi, CGARefactoringUtils.Context before, String code, CGARefactoringUtils.Context after) {
        edits.add(new Edit(fi.getEnvironment(), fi.getOffset(), fi.getLength(), before.text + code + after.text));
    }

    /** Inserts code at offset. */
    public void add(CGAFunctionEnvironment env, int offset, CGARefactoringUtils.Context before, String code, CGARefactoringUtils.Context after) {
        edits.add(new Edit(env, offset, 0, before.text + code + after.text));
    }

    /** Applies the edits; with save, the changed documents are written back to their function files. */
    public void apply(Object monitor, boolean save) {
        edits.sort(Comparator.comparingInt(Edit::offset).reversed());
        Set<CGAFunctionEnvironment> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Edit e : edits) {
            e.env().getDocument().replace(e.offset(), e.length(), e.text());
            changed.add(e.env());
        }
        edits.clear();
        if (save) for (CGAFunctionEnvironment env : changed) env.save();
    }
}
