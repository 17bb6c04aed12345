// Stands in for the host application's attribute clipboard; not part of the plug-in.
package com.talmetra.ceui.commands.attributes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The in-process clipboard of copied attribute lists, one per kind of object. */
public final class AttributesTransfer<T> {
    public enum Type {
        BLOCK_ATTRIBUTES, NODE_ATTRIBUTES, SEGMENT_ATTRIBUTES
    }

    public interface IAttributeList<T> {
        void setAttributes(T object);
    }

    public interface IAttributesProvider<L extends IAttributeList<?>> {
        int getNumAttributeLists();

        L createAttributes(int i);
    }

    private static final Map<Type, AttributesTransfer<?>> INSTANCES = new EnumMap<>(Type.class);

    private final Type type;
    private final List<IAttributeList<T>> contents = new ArrayList<>();

    private AttributesTransfer(Type type) {
        this.type = type;
    }

    public static synchronized AttributesTransfer<?> getInstance(Type type) {
        return INSTANCES.computeIfAbsent(type, AttributesTransfer::new);
    }

    public Type getType() {
        return type;
    }

    /** Replaces the clipboard contents with the lists the provider creates now. */
    @SuppressWarnings("unchecked")
    public void setContents(IAttributesProvider<?> provider) {
        contents.clear();
        for (int i = 0; i < provider.getNumAttributeLists(); i++) contents.add((IAttributeList<T>) provider.createAttributes(i));
    }

    public List<IAttributeList<T>> getContents() {
        return contents;
    }

    public boolean isEmpty() {
        return contents.isEmpty();
    }
}
