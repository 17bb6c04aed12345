# The inspector pane of the window: selects a street, a node, a lot, a block and the layer, prints the
# tabs and rows the inspector shows, edits a street width there, undoes it and toggles the layer options.
# Start with
#   xvfb-run -a mvn -B -q compile exec:exec -Dgui=--gui -Dscript=examples/inspector.py
# Screenshots go to /tmp/inspector-*.png.
import time
from org.eclipse.swt import SWT
from org.eclipse.swt.widgets import Button, Combo, Event, Text
from org.eclipse.core.commands.operations import OperationHistoryFactory
from org.corebounce.operations import OperationManager
from org.corebounce.ui import LeadStructuredSelection
from com.talmetra.app import InspectorPane, Workbench
from com.talmetra.cemodel import CEModelUtilities, CEObjectAttributeMap
from com.talmetra.cestreet import CEStreetBlock

# a 100 m square of four streets around one block
ce.cleanupGraph(ce.createGraphSegments(None, [0, 0, 0, 100, 0, 0, 100, 0, 100, 0, 0, 100, 0, 0, 0]), None)
wb = workbench
if wb is None:
    print("run with -Dgui=--gui to open the window")
    raise SystemExit
model = wb.model
layer = model.getLayers()[0]
wb.open()
pane = InspectorPane.of(wb)

def settle():
    for i in range(40):  # lets check boxes finish drawing before a screenshot
        wb.processEvents()
        time.sleep(0.02)

def value(label):
    c = Workbench.field(pane, label)
    if isinstance(c, Text) or isinstance(c, Combo):
        return c.getText()
    return c.getSelection()

def show(what, rows):
    print("%s -> selected %s" % (what, list(model.getSelectionProvider().getSelection().toList())))
    for t in pane.getTabs():
        print("   tab %s: %s" % (t.item.getText(), ", ".join(["%s (%s)" % (a.getName(), a.getClass().getSimpleName()) for a in t.inspector.getAdapters()]) or "no inspector"))
    if rows:
        print("   " + "; ".join(["%s = %s" % (r, value(r)) for r in rows]))

def select(objs):
    model.getSelectionProvider().setSelection(LeadStructuredSelection(objs))
    wb.processEvents()

def width(seg):  # the street shape's width across the street
    bb = seg.getDerivables(False)[0].getBoundingBox()
    return min(bb.ext[3] - bb.ext[0], bb.ext[5] - bb.ext[2])

wb.click(50, 0, 0)
top = model.getSelectionProvider().getSelection().getLeadElement()
show("click on the top street", ["Segment Width", "Lane Width", "Left Sidewalk Width", "Create Shapes"])
settle()
wb.screenshot("/tmp/inspector-1-street.png")
wb.click(100, 100, 0)
show("click on a corner node", ["Street Type", "Minimum Arc Radius", "Corner Style"])
settle()
wb.screenshot("/tmp/inspector-2-node.png")
wb.click(20, 50, 0)
show("click on a lot", [])
block = [o for o in layer.getLayerObjects(False) if isinstance(o, CEStreetBlock)][0]
select([block])
show("select the block", ["Subdivision Type", "Minimum Area For Lots", "Subdivision Seed"])
settle()
wb.screenshot("/tmp/inspector-3-block.png")

select([top])
print("edit Segment Width of the top street: shape width %.1f, block z from %.1f" % (width(top), block.getBoundingBox().ext[2]))
t = Workbench.field(pane, "Segment Width")
t.setText("16")
t.notifyListeners(SWT.DefaultSelection, Event())
wb.processEvents()
src = CEModelUtilities.getAttributeSource(top, "/ce/street/streetWidth", model.getAttributeMap())
print("   now %s (user source: %s): shape width %.1f, block z from %.1f; the inspector shows %s" % (
    model.getAttributeMap().get(top, "/ce/street/streetWidth"), CEObjectAttributeMap.isUser(src), width(top),
    block.getBoundingBox().ext[2], value("Segment Width")))
settle()
wb.screenshot("/tmp/inspector-4-width16.png")
OperationHistoryFactory.getOperationHistory().undo(OperationManager.getUndoContext(model), None, None)
wb.processEvents()
print("   undo: %s, shape width %.1f, inspector %s" % (model.getAttributeMap().get(top, "/ce/street/streetWidth"), width(top), value("Segment Width")))

select([top, [s for s in layer.getEdges() if s != top][0]])
show("select two streets", ["Segment Width", "Lane Width"])

select([layer])
show("select the layer", ["Show Network", "Show Blocks"])
for option in ("Show Network", "Show Blocks"):
    b = Workbench.field(pane, option)
    b.setSelection(False)
    b.notifyListeners(SWT.Selection, Event())
    wb.processEvents()
    print("   %s off: %d segments and %d shapes in the top view" % (option, len(wb.shown(wb.edges())), len(wb.shapes())))
    settle()
    wb.screenshot("/tmp/inspector-5-%s-off.png" % option.split()[1].lower())
    b.setSelection(True)
    b.notifyListeners(SWT.Selection, Event())
    wb.processEvents()
print("   both on: %d segments and %d shapes in the top view" % (len(wb.shown(wb.edges())), len(wb.shapes())))
wb.close()
