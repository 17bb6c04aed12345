// Stands in for the host application's shape layer; not part of the plug-in.
package com.talmetra.cga.shape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cemodel.CELayer;

public class CGAShapeLayer extends CELayer {
    public CGAShapeLayer(CEJournal journal) {
        super(journal);
    }
}
