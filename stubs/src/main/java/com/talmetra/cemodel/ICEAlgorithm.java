// Stands in for the host application's algorithm interface; not part of the plug-in.
package com.talmetra.cemodel;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICEAlgorithm<A extends ICEAlgoAttributes> {
    void init(CEModel model);

    void loadParams(Collection<?> selection, A attributes);

    void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

    void finish();

    String getName();

    void dispose();
}
