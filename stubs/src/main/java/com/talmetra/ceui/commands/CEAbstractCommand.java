// Stands in for the host application's menu command base; not part of the plug-in.
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.widgets.Event;

/** A command handler that runs on the current model with the triggering SWT event. */
public abstract class CEAbstractCommand extends AbstractHandler {
    private String name;
    private String description;

    /** Sets the name and description of the command definition this handler is registered for. */
    public void setCommandInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        if (event != null && event.getCommand() != null && event.getCommand().isDefined()) {
            try {
                name = event.getCommand().getName();
                description = event.getCommand().getDescription();
            } catch (NotDefinedException e) {
                // keep the registered texts
            }
        }
        CEModel model = getModel();
        if (model != null) execute(event != null && event.getTrigger() instanceof Event e ? e : null, model);
        return null;
    }

    protected abstract void execute(Event event, CEModel model);

    public CEModel getModel() {
        return CEModelProvider.getDefault().getCurrentModel();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
