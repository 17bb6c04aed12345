// Stands in for the host application's current-model holder; not part of the plug-in.
package com.talmetra.cemodel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CEModelProvider {
    private static final CEModelProvider DEFAULT = new CEModelProvider();
    private final List<ICEActiveCEModelChangeListener> listeners = new ArrayList<>();
    private CEModel current;

    public static CEModelProvider getDefault() {
        return DEFAULT;
    }

    public CEModel getCurrentModel() {
        return current;
    }

    public void setCurrentModel(CEModel model) {
        CEModel old = current;
        current = model;
        if (old != model)
            for (ICEActiveCEModelChangeListener l : new ArrayList<>(listeners))
                l.activeModelChanged(old, model);
    }

    public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    /** Whether the model was written by a version before major.minor. */
    public boolean isOlderThan(CEModel model, int major, int minor) {
        return model.versionMajor < major || model.versionMajor == major && model.versionMinor < minor;
    }

    public boolean isNewerThanOrEqual(CEModel model, int major, int minor) {
        return !isOlderThan(model, major, minor);
    }

    public static CEModel loadFromFile(File file, IProgressMonitor monitor) {
        throw new UnsupportedOperationException("the stand-in cannot read scene files: " + file);
    }
}
