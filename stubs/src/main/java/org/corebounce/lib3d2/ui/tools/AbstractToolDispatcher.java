// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;

/**
 * Passes the pointer events of one view to the active tool and gives tools the model, the modifier
 * options, the snapper, the selection and the overlay lines of the view.
 */
public abstract class AbstractToolDispatcher<M> {
    /** Modifier state of the current event. */
    public static class Options {
        private boolean alternative, doubleClick, snappingSuppressed;

        public boolean isAlternative() {
            return alternative;
        }

        public boolean isDoubleClick() {
            return doubleClick;
        }

        public boolean isSnappingSuppressed() {
            return snappingSuppressed;
        }

        public void set(boolean alternative, boolean doubleClick, boolean snappingSuppressed) {
            this.alternative = alternative;
            this.doubleClick = doubleClick;
            this.snappingSuppressed = snappingSuppressed;
        }
    }

    /** The selection tool, whose cursor another tool may override while it is active. */
    public static class SelectionTool {
        private ITool overrideOwner;
        private ToolCursor overrideCursor;

        public void setOverrideSelectionCursor(ITool owner, ToolCursor cursor) {
            overrideOwner = owner;
            overrideCursor = cursor;
        }

        public void resetOverrideSelectionCursor() {
            overrideOwner = null;
            overrideCursor = null;
        }

        public ToolCursor getOverrideSelectionCursor() {
            return overrideCursor;
        }

        public ITool getOverrideOwner() {
            return overrideOwner;
        }
    }

    /** Overlay lines drawn on top of the view. */
    public static class UIRoot {
        private final List<C3DLine> lines = new ArrayList<>();

        public void addLineRenderNode(C3DLine line) {
            if (!lines.contains(line))
                lines.add(line);
        }

        public void removeLineRenderNode(C3DLine line) {
            lines.remove(line);
        }

        public List<C3DLine> getLineRenderNodes() {
            return new ArrayList<>(lines);
        }
    }

    private final M model;
    private final C3DContext context;
    private final Options options = new Options();
    private final SelectionTool selectionTool = new SelectionTool();
    private final Snapper snapper = new Snapper();
    private final UIRoot uiRoot = new UIRoot();
    private final List<Object> selection = new ArrayList<>();
    private final List<BiConsumer<ITool, IToolOptionRow>> optionListeners = new ArrayList<>();
    private ToolCursor cursor = ToolCursor.DEFAULT;
    private ITool activeTool;
    private int redraws;

    protected AbstractToolDispatcher(M model, C3DContext context) {
        this.model = model;
        this.context = context;
    }

    public M getModel() {
        return model;
    }

    public C3DContext getContext() {
        return context;
    }

    public Options getOptions() {
        return options;
    }

    public SelectionTool getSelectionTool() {
        return selectionTool;
    }

    public Snapper getSnapper() {
        return snapper;
    }

    public UIRoot getUIRoot() {
        return uiRoot;
    }

    public void setToolCursor(ToolCursor cursor) {
        this.cursor = cursor;
    }

    public ToolCursor getToolCursor() {
        return cursor;
    }

    public void addToolOptionListener(BiConsumer<ITool, IToolOptionRow> l) {
        optionListeners.add(l);
    }

    public void fireToolOptionChanged(ITool tool, IToolOptionRow row) {
        for (BiConsumer<ITool, IToolOptionRow> l : new ArrayList<>(optionListeners))
            l.accept(tool, row);
    }

    public void redraw() {
        redraws++;
    }

    public int getRedrawCount() {
        return redraws;
    }

    /** The objects selected in the view; handle tools build their handles from them. */
    public List<Object> getSelection() {
        return new ArrayList<>(selection);
    }

    public void setSelection(Collection<?> objects) {
        selection.clear();
        selection.addAll(objects);
        if (activeTool instanceof MultiHandleTool)
            ((MultiHandleTool<?>) activeTool).selectionChanged();
    }

    public ITool getActiveTool() {
        return activeTool;
    }

    /** Deactivates the current tool and activates the new one (a handle or edit tool is attached to this dispatcher first). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setActiveTool(ITool tool) {
        if (activeTool != null)
            activeTool.deactivate();
        activeTool = tool;
        if (tool instanceof MultiHandleTool)
            ((MultiHandleTool) tool).attach(this);
        else if (tool instanceof com.talmetra.ceui.tools.AbstractEditTool)
            ((com.talmetra.ceui.tools.AbstractEditTool) tool).attach(this);
        if (tool != null)
            tool.activate();
    }

    public boolean pointerMoved(UIVector v) {
        return activeTool != null && activeTool.move(v);
    }

    public boolean pointerPressed(UIVector v) {
        return activeTool != null && activeTool.begin(v);
    }

    public void pointerDragged(UIVector v) {
        if (activeTool != null)
            activeTool.drag(v);
    }

    public void pointerReleased(UIVector v) {
        if (activeTool != null)
            activeTool.end(v);
    }
}
