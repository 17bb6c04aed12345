// Stands in for the host application's align command; not part of the plug-in.
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.algos.Align;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Runs {@link Align} of one type with settings of the given class; enabled as compEnabledState decides. */
public class AlignCommand extends CEAlgoCommand<CEAbstractAlgoAttributes, Align> {
    private final Align.EAlignType type;
    private final Class<? extends CEAbstractAlgoAttributes> attributesClass;
    private final CEAbstractAlgoAttributes attributes;

    public AlignCommand(Align.EAlignType type, Class<? extends CEAbstractAlgoAttributes> attributesClass) {
        super(Mode.INTERACTIVE_MODAL);
        this.type = type;
        this.attributesClass = attributesClass;
        this.attributes = getDefaultAttributes();
    }

    @Override
    protected Align createAlgorithm() {
        return new Align(type);
    }

    @Override
    protected CEAbstractAlgoAttributes getInitialAttributes() {
        return attributes;
    }

    @Override
    protected CEAbstractAlgoAttributes getDefaultAttributes() {
        try {
            return attributesClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected boolean compEnabledState(Set<Object> selection) {
        return !selection.isEmpty();
    }

    @Override
    public boolean isEnabled() {
        CEModel model = getModel();
        return model != null && compEnabledState(new LinkedHashSet<>(List.of(model.getSelectionProvider().getSelectedObjects())));
    }
}
