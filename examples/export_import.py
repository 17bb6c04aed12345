# Exports a street layer of its own through the Street Graph Export wizard (plugin.xml's export wizard)
# to a polyline text file, and imports it back with the application's Polyline Text File import wizard,
# cleanup on, into a new layer. Screenshots of each wizard page go to /tmp. Run it with the window, whose
# File > Export and File > Import open the wizards:
#   xvfb-run -a mvn -B -q compile exec:exec -Dgui=--gui -Dscript=examples/export_import.py
# (without -Dgui=--gui it opens the same wizards in dialogs of its own).
import tempfile, os
from java.util import LinkedHashSet
from org.eclipse.swt import SWT
from org.eclipse.swt.widgets import Display, Shell, Button, Text, Event, Composite
from org.eclipse.swt.graphics import GC, Image, ImageLoader
from org.eclipse.jface.wizard import WizardDialog
from org.eclipse.jface.viewers import StructuredSelection
from com.talmetra.app import PolylineImportWizard
from com.talmetra.cestreet.wizards import GraphExportWizard

from com.talmetra.cemodel import CEModelProvider
from com.talmetra.cestreet import CEStreetLayer, GraphOperations

display = Display.getDefault()
shell = workbench.shell if workbench is not None else Shell(display)
model = CEModelProvider.getDefault().getCurrentModel()

# a 100 m square and a curved street leaving its corner (100, 0, 0): 5 nodes, 5 segments
layer = CEStreetLayer(); layer.setLabel("own streets"); model.addLayer(layer)
nodes = [GraphOperations.createNode(model, x, 0, z, "Node") for x, z in [(0, 0), (100, 0), (100, -100), (0, -100), (200, 0)]]
segs = [GraphOperations.createSegmentAndAddRoadType(model, nodes[a], nodes[b], "Street %d" % i)
        for i, (a, b) in enumerate([(0, 1), (1, 2), (2, 3), (3, 0), (1, 4)])]
layer.modify(segs, None, False)
curve = segs[4]
ce.setCurveHandle(curve, curve.getNode0(), [30, 0, 20])
ce.setCurveHandle(curve, curve.getNode1(), [-30, 0, 20])
print("own layer: %d nodes, %d segments" % (len(layer.getNodes()), len(layer.getEdges())))

def widgets(c, kind):
    out = []
    for w in c.getChildren():
        if isinstance(w, kind): out.append(w)
        if isinstance(w, Composite): out.extend(widgets(w, kind))
    return out

def press(dialog, label):
    for b in widgets(dialog.getShell(), Button):
        if b.getText().replace("&", "").startswith(label):
            if not b.isEnabled(): raise Exception("button %s is disabled" % label)
            b.notifyListeners(SWT.Selection, Event()); return
    raise Exception("no button " + label)

def screenshot(dialog, path):
    s = dialog.getShell(); s.setSize(620, 540); s.layout(True, True)
    while display.readAndDispatch(): pass
    size = s.getSize()
    img = Image(display, size.x, size.y); gc = GC(s); gc.copyArea(img, 0, 0); gc.dispose()
    loader = ImageLoader(); loader.data = [img.getImageData()]; loader.save(path, SWT.IMAGE_PNG); img.dispose()
    print("screenshot " + path)

def run_wizard(item, make, steps):
    # with the window: choose File > Export/Import > item, and take the steps once its dialog is open
    if workbench is not None:
        def when_open():
            for sh in display.getShells():
                if isinstance(sh.getData(), WizardDialog) and sh.isVisible():
                    steps(sh.getData()); return
            display.asyncExec(when_open)
        display.asyncExec(when_open)
        workbench.choose(item)
    else:
        dialog = WizardDialog(shell, make()); dialog.setBlockOnOpen(False); dialog.open()
        steps(dialog)

out = os.path.join(tempfile.gettempdir(), "streets-export.txt")

# export: the layer is the selection
model.getSelectionProvider().setSelection(StructuredSelection(layer))
def make_export():
    w = GraphExportWizard(); sel = LinkedHashSet(); sel.add(layer); w.setInput(sel); return w
def export_steps(dialog):
    widgets(dialog.getShell(), Text)[0].setText(out)
    screenshot(dialog, "/tmp/export-wizard.png")
    press(dialog, "Finish")
run_wizard("Street Graph Export", make_export, export_steps)
lines = open(out).read().splitlines()
print("exported %d lines to %s; first lines:" % (len(lines), out))
for l in lines[:2]: print("  " + l)

# import: first with Cleanup Graph only (the default), then with Simplify Graph too; screenshots of
# each page of the second run
def import_back(simplify, shots):
    def steps(dialog):
        widgets(dialog.getShell(), Text)[0].setText(out)
        for b in widgets(dialog.getShell(), Button):
            if b.getText() == PolylineImportWizard.RUN_SIMPLIFY and simplify:
                b.setSelection(True); b.notifyListeners(SWT.Selection, Event())
        if shots: screenshot(dialog, "/tmp/import-wizard-1.png")
        if simplify:
            press(dialog, "Next")
            if shots: screenshot(dialog, "/tmp/import-wizard-2-simplify.png")
        press(dialog, "Next")
        if shots: screenshot(dialog, "/tmp/import-wizard-3-cleanup.png")
        press(dialog, "Finish")
    run_wizard("Polyline Text File", PolylineImportWizard, steps)
    new = model.getLayers().get(model.getLayers().size() - 1)
    print("imported layer '%s' (simplify %s, cleanup on): %d nodes, %d segments, %d curved, types %s" % (new.getLabel(),
        simplify, len(new.getNodes()), len(new.getEdges()), len([e for e in new.getEdges() if not e.isStraight()]),
        sorted(set(model.getAttributeMap().getString(e, "type") for e in new.getEdges()))))
import_back(False, False)
import_back(True, True)
if workbench is not None: workbench.close()
