# The window's jobs, each from its menu on a selection made by clicking the top view. Start with
#   xvfb-run -a mvn -B -q compile exec:exec -Dgui=--gui -Dscript=examples/window.py
# Builds a 2 x 2 block street grid, runs each job, prints what changed and saves screenshots to /tmp.
from java.util import TreeSet
from org.eclipse.swt.widgets import Button
from org.eclipse.swt.widgets import Combo
from com.talmetra.app import Workbench
from com.talmetra.cestreet import CEStreetSegment, CEStreetNode, CEStreetBlock, GraphOperations
from com.talmetra.cestreet.command import BrushCommand, StreetAttributes
from com.talmetra.ceshape import CEMeshLayer
from org.corebounce.math import Vector3Df
from org.corebounce.operations import OperationManager

layer = list(ce.createGraphSegments(None, [0, 0, 0, 200, 0, 0]))[0].getLayer()
for z in (100, 200):
    ce.createGraphSegments(layer, [0, 0, z, 200, 0, z])
for x in (0, 100, 200):
    ce.createGraphSegments(layer, [x, 0, 0, x, 0, 200])
ce.cleanupGraph(list(layer.getEdges()) + list(layer.getNodes()), None)
cross = list(ce.createGraphSegments(layer, [150, 0, -40, 150, 0, 40]))  # crosses a street without a junction
chain = list(ce.createGraphSegments(layer, [0, 0, -70, 50, 0, -71, 100, 0, -70, 150, 0, -71, 200, 0, -70]))  # almost straight
print("scene: %d nodes, %d segments" % (len(layer.getNodes()), len(layer.getEdges())))
def jobs(wb):
    model = wb.model
    attrs = model.getAttributeMap()
    wb.open()
    wb.processEvents()

    def click(x, z, add=False):
        wb.click(x, z, 131072 if add else 0)  # SWT.SHIFT adds to the selection
        return model.getSelectionProvider().getSelection().getLeadElement()

    def pos(n):
        return "(%g, %g)" % (n.getPosition()[0], n.getPosition()[2])

    def row(obj, name, value=None):
        """The value of an inspector row of the object, after setting it when a value is given."""
        for r in StreetAttributes.getAttributeRows(obj):
            if r.getName() == name:
                if value is not None:
                    r.setValue(obj, value)
                return r.getValue(obj)

    def combos(c):
        out = []
        for k in c.getChildren():
            if isinstance(k, Combo):
                out.append(k)
            if hasattr(k, "getChildren"):
                out += combos(k)
        return out

    def dialog(menu, fields={}, preset=None, finish=1, show=None):
        """Chooses the menu item; in its dialog sets the fields, picks a preset, presses OK/Finish."""
        done = [False]
        def act(shell):
            names = [l for l in Workbench.labels(shell) if l.find("Group") < 0]
            print("  dialog '%s': %d fields, e.g. %s" % (shell.getText(), len(names), ", ".join(names[:4])))
            if hasattr(shell.getData(), "getMessage") and shell.getData().getMessage():
                print("  message: %s" % shell.getData().getMessage())
            if preset is not None:
                c = combos(shell)[0]
                print("  presets: %s" % ", ".join(c.getItems()))
                c.select(preset)
                c.notifyListeners(13, None)  # SWT.Selection
            for k, v in fields.items():
                f = Workbench.field(shell, k)
                if isinstance(f, Button):
                    f.setSelection(v)
                    f.notifyListeners(13, None)
                else:
                    f.setText(str(v))
            for i in range(finish):
                Workbench.press(shell, "OK") or Workbench.press(shell, "Finish")
                if show:
                    show(i)
            if not shell.isDisposed():
                Workbench.press(shell, "Cancel") or shell.close()
            done[0] = True
        wb.onNextDialog(act)
        wb.choose(menu)
        wb.processEventsUntil(lambda: done[0], 60000)
        wb.refresh()

    # 1. Reverse Direction
    s = click(50, 0)
    print("1. selected segment %s -> %s" % (pos(s.getNode0()), pos(s.getNode1())))
    wb.choose("Reverse Direction")
    print("   Reverse Direction: %s -> %s" % (pos(s.getNode0()), pos(s.getNode1())))
    wb.screenshot("/tmp/window-1-reverse.png")
    wb.choose("Undo")
    print("   Undo: %s -> %s" % (pos(s.getNode0()), pos(s.getNode1())))

    # 2. Street Creation Settings, then a street drawn as the creation tool draws it
    print("2. Street Creation Settings")
    dialog("Street Creation Settings...", {"Street width": 12, "Left sidewalk width": 1.5})
    b = BrushCommand.getAttributes(model).streetParametersGroup
    print("   stored: street width %g, left sidewalk %g" % (b.streetWidth, b.sidewalkWidthLeft))
    helper = GraphOperations.AddGraphSegmentHelper(model, layer, None, None, Vector3Df(260, 0, 0), None, None, Vector3Df(260, 0, 200))
    state = GraphOperations.AddGraphSegmentState(model, BrushCommand.getAttributes(model), helper)
    GraphOperations.addGraphSegment(OperationManager.OP.COMMIT, model, state)
    for n in state.getAddedIC3DObjects():
        if isinstance(n, CEStreetSegment):
            print("   new street: width %s, left sidewalk %s" % (row(n, "streetWidth"), row(n, "sidewalkWidthLeft")))
    wb.screenshot("/tmp/window-2-settings.png")
    wb.choose("Undo")

    # 3. Copy and Paste Street Attributes: segment, node, block
    a = click(50, 0)
    row(a, "streetWidth", 16.0)
    wb.choose("Segment Attributes")
    t = click(150, 200)
    print("3. segment width %s, target %s" % (row(a, "streetWidth"), row(t, "streetWidth")))
    wb.choose("Paste Street Attributes")
    print("   Paste: target width %s" % row(t, "streetWidth"))
    wb.screenshot("/tmp/window-3-paste.png")
    wb.choose("Undo")
    print("   Undo: target width %s" % row(t, "streetWidth"))
    n = click(100, 100)
    row(n, "type", "ROUNDABOUT")
    wb.choose("Node Attributes")
    m = click(200, 200)
    wb.choose("Paste Street Attributes")
    print("   node type %s pasted onto node %s: %s" % (row(n, "type"), pos(m), row(m, "type")))
    row(click(50, 50).getDerivableSource(), "lotWidthMin", 30.0)  # a lot's rows are its block's
    k = click(50, 50)
    wb.choose("Block Attributes")
    k2 = click(150, 150)
    blk = k2.getDerivableSource()
    print("   block shape %s lotWidthMin %s; target %s of %s: %s, %d lots" % (k, row(k.getDerivableSource(), "lotWidthMin"), k2, blk.__class__.__name__, row(blk, "lotWidthMin"), len(blk.getDerivables(False))))
    wb.choose("Paste Street Attributes")
    print("   pasted onto the block shape: its block's lotWidthMin %s, %d lots" % (row(blk, "lotWidthMin"), len(blk.getDerivables(False))))
    wb.screenshot("/tmp/window-3-paste-block.png")

    # 4. Reset Street Shape Attributes, Convert to Static Shapes, Compute First Street Edges, Align Graph
    sh = click(50, 3)
    attrs.put(sh, "/ce/rule/startRule", "Other")
    print("4. shape %s start rule %s" % (sh, sh.getStartRule()))
    wb.choose("Reset Street Shape Attributes")
    print("   Reset Street Shape Attributes: start rule %s" % sh.getStartRule())
    lot = click(15, 15)
    wb.choose("Convert to Static Shapes")
    static = [l for l in model.getLayers() if isinstance(l, CEMeshLayer)][-1]
    print("   Convert to Static Shapes of lot %s: layer '%s' with %d shapes" % (lot, static.getLabel(), len(static.getLayerObjects())))
    click(50, 0)
    print("   Compute First Street Edges enabled on a segment: %s" % wb.isEnabled("com.talmetra.cestreet.commands.computeFirstStreetEdges"))
    st = click(15, 15)
    click(50, 0, True)  # and the street beside it
    print("   selected static shape %s (%s) and a %s" % (st.getLabel(), st.__class__.__name__, model.getSelectionProvider().getSelection().getLeadElement().__class__.__name__))
    wb.choose("Compute First Street Edges")
    print("   Compute First Street Edges: street width per edge %s" % list(attrs.get(st, "/ce/shape/streetWidth") or []))
    wb.screenshot("/tmp/window-4-static.png")
    n = click(100, 100)
    dialog("Align Graph to Terrain...", {"Offset": 5})
    print("   Align Graph: node %s height %g" % (pos(n), n.getPosition()[1]))
    wb.choose("Undo")
    print("   Undo: height %g" % n.getPosition()[1])

    # 5. The algorithm commands in their dialogs
    click(200, 100)
    before = len(layer.getEdges())
    grown = []
    dialog("Grow Streets...", {"Number of streets": 20}, preset=1, finish=2, show=lambda i: grown.append(len(layer.getEdges())))
    print("5. Grow Streets: %d segments, after first Finish %d, after second %d" % (before, grown[0], grown[1]))
    wb.fit()
    wb.screenshot("/tmp/window-5-grow.png")
    wb.choose("Undo")
    wb.choose("Undo")
    print("   Undo twice: %d segments" % len(layer.getEdges()))
    wb.fit()

    click(150, -30)
    click(175, 0, True)
    n0 = len(layer.getNodes())
    dialog("Cleanup Graph...")
    print("   Cleanup Graph of the crossing street: %d -> %d nodes" % (n0, len(layer.getNodes())))
    click(25, -70.5)
    for x in (75, 125, 175):
        click(x, -70.5, True)
    e0 = len(layer.getEdges())
    dialog("Simplify Graph...")
    print("   Simplify Graph of the chain: %d -> %d segments" % (e0, len(layer.getEdges())))
    s = click(50, 0)
    w0 = row(s, "streetWidth")
    dialog("Fit Street Widths...", {"Additional Margin": 3})
    print("   Fit Street Widths beside the static shape: street width %s -> %s" % (w0, row(s, "streetWidth")))
    wb.choose("Undo")
    s = click(150, -20)
    attrs.put(s, "layer", 2.0)
    dialog("Generate Bridges...", {"Only apply level when streets cross": False})
    print("   Generate Bridges (layer 2): node heights %s" % ([n.getPosition()[1] for n in (s.getNode0(), s.getNode1())]))
    wb.choose("Undo")
    print("   Undo: node heights %s" % ([n.getPosition()[1] for n in (s.getNode0(), s.getNode1())]))
    st = click(15, 15)
    dialog("Compute Edge Attributes...")
    names = TreeSet()
    attrs.getNames(st.getUUID(), st.getSubObjId(), names)
    print("   Compute Edge Attributes of %s: %s" % (st.getLabel(), ", ".join(n for n in names if n.startswith("/ce/edges"))))
    print("   edge orientations: %s" % list(attrs.get(st, "/ce/edges/orientation") or []))
    s = click(50, 100)
    dialog("Analyze Graph...")
    print("   Analyze Graph: integrationGlobal of a street %s" % attrs.get(s, "integrationGlobal"))
    wb.screenshot("/tmp/window-5-algos.png")

    # 6. Delete and Copy/Paste of streets
    s = click(100, 50)
    print("6. %s" % wb.summary())
    print("   blocks: %s" % [(o.getUUID().toString()[:8], len(o.getDerivables(False) or [])) for o in layer.getScene3DObjects(layer.ALL) if isinstance(o, CEStreetBlock)])
    wb.choose("Delete")
    print("   Delete the street between the two upper blocks: %s" % wb.summary())
    wb.screenshot("/tmp/window-6-delete.png")
    wb.choose("Undo")
    print("   Undo: %s" % wb.summary())
    print("   blocks: %s" % [(o.getUUID().toString()[:8], len(o.getDerivables(False) or [])) for o in layer.getScene3DObjects(layer.ALL) if isinstance(o, CEStreetBlock)])
    b = click(150, 150)
    wb.choose("Copy")
    print("   Copy %s (of %s): %s" % (b, b.getDerivableSource().__class__.__name__, wb.getClipboard()))
    wb.choose("Paste")
    new = [l for l in model.getLayers() if l != layer and l.__class__ == layer.__class__][-1]
    print("   Paste into new layer: %d segments, %d nodes, blocks %d; %s" % (len(new.getEdges()), len(new.getNodes()),
          len([o for o in new.getScene3DObjects(new.ALL_VISIBLE) if isinstance(o, CEStreetBlock)]), wb.summary()))
    wb.screenshot("/tmp/window-6-paste.png")
    wb.choose("Undo")
    print("   Undo: %s" % wb.summary())
    wb.close()


if workbench is None:
    print("run with -Dgui=--gui to open the window")
else:
    jobs(workbench)
