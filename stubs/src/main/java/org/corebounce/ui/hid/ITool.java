// Stands in for the host application's viewport tool interface; not part of the plug-in.
package org.corebounce.ui.hid;

import java.util.List;

public interface ITool {
    default void activate() {
    }

    default void deactivate() {
    }

    default boolean begin(UIVector v) {
        return false;
    }

    default void drag(UIVector v) {
    }

    default void end(UIVector v) {
    }

    default boolean move(UIVector v) {
        return false;
    }

    default void accept() {
    }

    default void cancel() {
    }

    /** Whether this tool stays active when the given tool is chosen. */
    default boolean allowPersistent(ITool newTool) {
        return false;
    }

    default List<IToolOptionRow> getToolOptions() {
        return List.of();
    }
}
