# The viewport tools in the window's top view, driven by the mouse events the view gets. Start with
#   xvfb-run -a mvn -B -q compile exec:exec -Dgui=--gui -Dscript=examples/tools.py
# Sets the street width in the tool options, draws a chain of three streets by clicks (the last one
# snaps onto the first, making a T junction), drags a street's width handle and the junction's
# principal street handle, then undoes; prints each result and saves screenshots to /tmp.
from org.eclipse.swt import SWT
from org.eclipse.swt.widgets import Event, Text
from org.eclipse.jface.viewers import StructuredSelection
from com.talmetra.app import ToolBarPane
from com.talmetra.cestreet import FrozenAttributes, StreetUtilities
from com.talmetra.cestreet.command import BrushCommand
from com.talmetra.cemodel import CEModelUtilities, CEObjectAttributeMap
from org.corebounce.math import Vector3Df
from org.corebounce.operations import OperationManager
from org.eclipse.core.commands.operations import OperationHistoryFactory

wb = workbench
if wb is None:
    print("run with -Dgui=--gui to open the window")
    raise SystemExit
model = wb.model
wb.open()
wb.processEvents()
pane = [c for c in wb.toolArea.getChildren() if isinstance(c, ToolBarPane)][0]
print("tools: %s" % ", ".join(i.getText() for i in pane.toolBar.getItems()))

def mouse(kind, x, z, button=1):
    p = wb.toScreen(x, z)
    e = Event()
    e.widget, e.x, e.y, e.button = wb.topView, p.x, p.y, button
    wb.topView.notifyListeners(kind, e)
    wb.processEvents()

def click(x, z):
    mouse(SWT.MouseMove, x, z, 0)
    mouse(SWT.MouseDown, x, z)
    mouse(SWT.MouseUp, x, z)

def drag(x0, z0, x1, z1, steps=8):
    mouse(SWT.MouseMove, x0, z0, 0)
    mouse(SWT.MouseDown, x0, z0)
    for i in range(1, steps + 1):
        mouse(SWT.MouseMove, x0 + (x1 - x0) * i / steps, z0 + (z1 - z0) * i / steps, 0)
    mouse(SWT.MouseUp, x1, z1)

def key(code):
    e = Event()
    e.widget, e.keyCode = wb.topView, code
    wb.topView.notifyListeners(SWT.KeyDown, e)
    wb.processEvents()

def pos(n):
    return "(%.0f, %.0f)" % (n.getPosition()[0], n.getPosition()[2])

# 1. tool options: the street width row of the street creation tool changes the stored settings
wb.context.getCamera().set(30, 20, 0.2)
pane.activate("com.talmetra.cestreet.mouse.graphEditTool")
rows = dict((r.getTitle(), r) for r in pane.rowControls.keySet() if r.getTitle())
field = [c for c in pane.rowControls[rows["Street width"]] if isinstance(c, Text)][0]
print("option rows: %s" % ", ".join(sorted(rows.keys())))
print("street width row shows %s" % field.getText())
field.setText("10")
field.notifyListeners(SWT.DefaultSelection, Event())
print("typed 10: stored street width %s" % BrushCommand.getAttributes(model).streetParametersGroup.streetWidth)
rule = [c for c in pane.rowControls[rows["Rule file"]] if isinstance(c, Text)][0]
rule.setText("rules/street.cga")
rule.notifyListeners(SWT.DefaultSelection, Event())
print("typed rules/street.cga: stored rule file %s" % BrushCommand.getAttributes(model).modelGenerationGroup.ruleFile)

# 2. a chain of three streets by clicks; the last click lands on the first street, Escape ends the chain
for x, z in [(0, 0), (60, 0), (60, 40), (30, 0.6)]:
    click(x, z)
key(27)  # SWT.ESC
layer = model.getLayers()[0]
segs = list(layer.getEdges())
print("drawn: %d nodes, %d segments" % (len(layer.getNodes()), len(segs)))
for s in segs:
    print("  segment (%.2f, %.2f) -> (%.2f, %.2f) width %g" % (tuple(s.getNode0().getPosition())[0::2] + tuple(s.getNode1().getPosition())[0::2] + (StreetUtilities.getStreetWidth(s),)))
wb.screenshot("/tmp/tools-1-drawn.png")

# 3. the width handle of a selected street (zoomed in: the detail handles show)
pane.activate("com.talmetra.cestreet.mouse.editStreetTool")
wb.context.getCamera().set(45, 10, 0.08)
eb = [s for s in segs if pos(s.getNode0()) == "(30, 0)" and pos(s.getNode1()) == "(60, 0)"][0]
model.getSelectionProvider().setSelection(StructuredSelection([eb]))
wb.processEvents()
print("selected street %s -> %s: handles %s" % (pos(eb.getNode0()), pos(eb.getNode1()),
      ", ".join(h.getClass().getSimpleName() for h in pane.dispatcher.getActiveTool().getHandles())))
wb.refresh()
wb.screenshot("/tmp/tools-2-width-handles.png")
mid = Vector3Df()
eb.getOffsetCubic().cubic.eval(0.5, mid)
cx = mid.c[0]
w0 = StreetUtilities.getStreetWidth(eb)
drag(cx - 0.3, -w0 / 2 + 0.1, cx - 0.3, -w0 / 2 - 2.0)   # the left street edge (north side), 2.1 m outwards
print("dragged the street's left edge 2.1 m out: width %g -> %g, offset %g" % (w0, StreetUtilities.getStreetWidth(eb), StreetUtilities.getStreetOffset(eb)))
wb.screenshot("/tmp/tools-3-width-dragged.png")

# 4. the principal streets of the junction node (its type set to Junction, as in the inspector)
e = [n for n in layer.getNodes() if pos(n) == "(30, 0)"][0]
CEModelUtilities.setAttributeSourceNoUpdate(e, "/ce/crossing/type", CEObjectAttributeMap.USER_UUID, model.getAttributeMap())
model.getAttributeMap().put(e, "/ce/crossing/type", "JUNCTION")
wb.context.getCamera().set(30, 0, 0.25)
model.getSelectionProvider().setSelection(StructuredSelection([e]))
wb.processEvents()

def principal():
    out = []
    for s in layer.getGraphContext()._getNode2Seg().get(e):
        k = "principleStreetStart" if s.getNode0() == e else "principleStreetEnd"
        if model.getAttributeMap().getBooleanVal(s, k):
            out.append("%s-%s" % (pos(s.getNode0()), pos(s.getNode1())))
    segs = layer.getGraphContext()._getNode2Seg().get(e)
    ps = StreetUtilities.getPrincipleStByGraphOrder(e, FrozenAttributes(model), layer.getGraphContext()._getNode2Seg())
    chosen = ", ".join("%s-%s" % (pos(segs[i].getNode0()), pos(segs[i].getNode1())) for i in ps)
    return "%s; principal streets %s" % (", ".join(out) or "none", chosen)

print("node %s: handles %s; marked %s" % (pos(e),
      ", ".join(h.getClass().getSimpleName() for h in pane.dispatcher.getActiveTool().getHandles()), principal()))
wb.screenshot("/tmp/tools-4-node-handles.png")
upp = 0.25
# the handle on the east street sits 50 px east of the node; turn it onto the street to (60, 40)
drag(30 + 50 * upp, 0, 30 + 0.6 * 50 * upp, 0.8 * 50 * upp)
print("dragged the east principal handle onto the street to (60, 40): marked %s" % principal())
wb.screenshot("/tmp/tools-5-principal.png")

# 5. undo restores (and redo repeats)
history = OperationHistoryFactory.getOperationHistory()
ctx = OperationManager.getUndoContext(model)
def undo():
    label = history.getUndoOperation(ctx).getLabel()
    history.undo(ctx, None, None)
    wb.processEvents()
    return label
print("undo %s: marked %s" % (undo(), principal()))
history.redo(ctx, None, None)
print("redo: marked %s" % principal())
undo()
print("undo %s: width %g, offset %g" % (undo(), StreetUtilities.getStreetWidth(eb), StreetUtilities.getStreetOffset(eb)))
while history.canUndo(ctx):
    print("undo %s: %d segments, %d nodes" % (undo(), len(layer.getEdges()), len(layer.getNodes())))
wb.screenshot("/tmp/tools-6-undone.png")
wb.close()
