// Stands in for the host application's File > Export and File > Import menus; not part of the plug-in.
package com.talmetra.app;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.w3c.dom.Element;

import com.talmetra.ceui.wizards.AbstractExportWizard;

/**
 * File > Export lists the export wizards that plugin.xml declares (org.eclipse.ui.exportWizards), each
 * given the window's selection; File > Import lists the launcher's import wizards. Each opens in a
 * wizard dialog over the window.
 */
public final class ImportExportMenu {
    private ImportExportMenu() {
    }

    public static void add(Workbench w) {
        Menu export = submenu(w.menu("File"), "Export");
        for (Element e : w.launcher.extensions.getOrDefault("org.eclipse.ui.exportWizards", List.of()))
            w.addItem(export, e.getAttribute("name"), () -> {
                Wizard wizard;
                try {
                    wizard = (Wizard) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                // Only an AbstractExportWizard gets the selection, and this menu never calls
                // init(workbench, selection), unlike the Eclipse workbench's export wizard.
                if (wizard instanceof AbstractExportWizard)
                    ((AbstractExportWizard) wizard).setInput(new LinkedHashSet<>(w.model.getSelectionProvider().getSelection().toList()));
                open(w, wizard);
            });
        Menu importMenu = submenu(w.menu("File"), "Import");
        for (Map.Entry<String, Supplier<Wizard>> e : w.launcher.importWizards.entrySet())
            w.addItem(importMenu, e.getKey(), () -> open(w, e.getValue().get()));
    }

    private static Menu submenu(Menu parent, String text) {
        MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText(text);
        Menu m = new Menu(parent);
        item.setMenu(m);
        return m;
    }

    private static void open(Workbench w, IWizard wizard) {
        WizardDialog dialog = new WizardDialog(w.shell, wizard);
        dialog.open();
    }
}
