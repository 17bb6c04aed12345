// Stands in for the host application's core script interface; not part of the plug-in.
package com.talmetra.ceui;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.commands.CEAlgoCommand;
import com.talmetra.ceui.inspectors.AttributeDialog;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.corebounce.caf.MutableFieldInfo;
import org.eclipse.core.commands.ExecutionException;

public final class ScriptInterface {
    private ScriptInterface() {
    }

    public static void runAlgo(Class<? extends CEAlgoCommand<?, ?>> commandClass, Class<?> attributesClass, Object objects, Object settings)
            throws ExecutionException {
        runAlgo(commandClass, attributesClass, objects, settings, false);
    }

    /**
     * Runs the command's algorithm in batch mode on the current model. Settings: null for the
     * command's defaults, an instance of the attributes class, or a map from member names
     * ("Name" or "Group.Name") to values applied to the defaults. With expandLayers, graph layers
     * among the objects are replaced by their edges.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void runAlgo(Class<? extends CEAlgoCommand<?, ?>> commandClass, Class<?> attributesClass, Object objects, Object settings,
            boolean expandLayers) throws ExecutionException {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) return;
        CEAlgoCommand command;
        try {
            Constructor<? extends CEAlgoCommand<?, ?>> ctor = commandClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            command = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ExecutionException("cannot create " + commandClass.getName(), e);
        }
        CEAbstractAlgoAttributes attributes = attributes(command, attributesClass, settings);
        List<Object> input = new ArrayList<>();
        for (Object o : ScriptInterfaceCGA.expandToList(objects)) {
            if (expandLayers && o instanceof CEGraphLayer l) input.addAll(l.getEdges());
            else input.add(o);
        }
        command.runBatch(model, input, attributes);
    }

    private static CEAbstractAlgoAttributes attributes(CEAlgoCommand<?, ?> command, Class<?> attributesClass, Object settings)
            throws ExecutionException {
        if (settings != null && attributesClass.isInstance(settings)) return (CEAbstractAlgoAttributes) settings;
        CEAbstractAlgoAttributes defaults = command.getDefaultAttributesForScript();
        if (settings == null) return defaults;
        if (settings instanceof Map<?, ?> map) {
            Map<String, MutableFieldInfo> members = AttributeDialog.members(defaults);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = String.valueOf(e.getKey());
                MutableFieldInfo info = members.get(key);
                if (info == null)
                    for (Map.Entry<String, MutableFieldInfo> m : members.entrySet())
                        if (m.getValue().getName().equals(key)) info = m.getValue();
                if (info == null || !info.getAdapter().trySet(e.getValue(), null))
                    throw new ExecutionException("invalid setting " + key + " = " + e.getValue());
            }
            return defaults;
        }
        throw new ExecutionException("settings must be null, a " + attributesClass.getSimpleName() + " or a map, not " + settings);
    }
}
