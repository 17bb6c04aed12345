# Street graphs from the script: builds a closed loop with a dangling street, edits it with each graph
# operation (undone and redone through the operation history) and reads curve handles, continuous
# segments and object kinds. Run: mvn -B -q compile exec:exec -Dscript=examples/graph_edit.py
from com.talmetra.cemodel import CEModelProvider
from org.corebounce.operations import OperationManager
from org.eclipse.core.commands.operations import OperationHistoryFactory

model = CEModelProvider.getDefault().getCurrentModel()
attrs = model.getAttributeMap()
history = OperationHistoryFactory.getOperationHistory()
context = OperationManager.getUndoContext(model)

def shapes(src):
    return [d for d in (src.getDerivables(False) or []) if not d.isTransient()]

def counts():
    c = {}
    def add(k):
        c[k] = c.get(k, 0) + 1
    for s in layer.getEdges():
        for i, d in enumerate(s.getDerivables(False)):
            if not d.isTransient():
                add(("street", "sidewalk left", "sidewalk right")[i])
    for n in layer.getNodes():
        for d in shapes(n):
            add("node " + attrs.getString(d, "shapeType"))
    for b in layer.getAllBlocks():
        for d in shapes(b):
            add(attrs.getString(d, "shapeType"))
    return "nodes %d, segments %d, blocks %d, shapes %s" % (len(layer.getNodes()), len(layer.getEdges()),
        len(layer.getAllBlocks()), ", ".join("%s %d" % kv for kv in sorted(c.items())))

def at(x, z):
    return [n for n in layer.getNodes() if n.getPosition()[0] == x and n.getPosition()[2] == z]

def seg(x0, z0, x1, z1):
    return [s for s in layer.getEdges() if set([tuple(s.getNode0().getPosition()), tuple(s.getNode1().getPosition())])
            == set([(x0, 0.0, z0), (x1, 0.0, z1)])][0]

def undo_redo(before, after):
    history.undo(context, None, None)
    print("  undo -> %s (as before: %s)" % (counts(), counts() == before))
    history.redo(context, None, None)
    print("  redo -> same as after: %s" % (counts() == after))

# 1. A polyline from the dangling end D(-50,-50) through A(0,0), B(100,0), C(100,100), E(0,100) back to A:
#    each vertex triple becomes a node of its own, so the chain ends in a second node at A.
segments = ce.createGraphSegments(None, [-50,0,-50, 0,0,0, 100,0,0, 100,0,100, 0,0,100, 0,0,0])
layer = segments[0].getLayer()
print("createGraphSegments: layer '%s', %d segments returned" % (layer.getLabel(), len(segments)))
open_chain = counts()
print("  open chain: " + open_chain)

# 2. Jobs on the graph, each undone and redone.
a, a2 = at(0, 0)
ce.mergeGraphNodes(a, [a2])
base = counts()
print("mergeGraphNodes(A, [second A]) closes the loop:\n  " + base)
undo_redo(open_chain, base)
def block():
    return list(layer.getAllBlocks())[0]
print("  block outline %d vertices" % (len(block().getVertices()) / 3))

ab = seg(0, 0, 100, 0)
pairs = ce.insertGraphNodes(ab, [[30, 0, 0], [60, 0, 0]])
after = counts()
print("insertGraphNodes(AB, x=30 and x=60): %d (node, segment) pairs starting at x = %s\n  %s"
      % (len(pairs), [p[0].getPosition()[0] for p in pairs], after))
undo_redo(base, after)
history.undo(context, None, None)

a = at(0, 0)[0]
clone = ce.splitGraphNodes(a, [seg(-50, -50, 0, 0)])
after = counts()
print("splitGraphNodes(A, [DA]): clone at %s, A has %d segments, the clone %d\n  %s" % (list(clone.getPosition()),
      len(layer.getGraphContext()._getNode2Seg().get(a)), len(layer.getGraphContext()._getNode2Seg().get(clone)), after))
undo_redo(base, after)
history.undo(context, None, None)

ab = seg(0, 0, 100, 0)
def ends(s):
    left = s.getDerivables(False)[1].getBoundingBox().getCenter().c
    return "%s -> %s, left sidewalk at z=%.1f" % (s.getNode0().getPosition()[0], s.getNode1().getPosition()[0], left[2])
print("invertSegment(AB): before " + ends(ab))
ce.invertSegment([ab])
print("  after %s; %s" % (ends(ab), counts()))
history.undo(context, None, None)
print("  undo -> " + ends(ab))
history.redo(context, None, None)
print("  redo -> " + ends(ab))
history.undo(context, None, None)

# 3. Curve handles, continuous segments, kinds of objects.
for angle in (10, 50, 100):
    print("selectContinuousGraphObjects([AB], %d): %d segments" % (angle, len(ce.selectContinuousGraphObjects([ab], angle))))
a = at(0, 0)[0]
print("getCurveHandle(AB, A) %s, (AB, B) %s" % (ce.getCurveHandle(ab, a), ce.getCurveHandle(ab, ab.getOtherNode(a))))
ce.setCurveHandle(ab, a, [20, 0, -30])
b = ab.getDerivables(False)[0].getBoundingBox()
print("setCurveHandle(AB, A, [20, 0, -30]): getCurveHandle %s; street z from %.1f to %.1f; block vertices %d; %s"
      % (["%.1f" % v for v in ce.getCurveHandle(ab, a)], b.ext[2], b.ext[5], len(block().getVertices()) / 3, counts()))
lot = shapes(block())[0]
print("isGraphSegment/isGraphNode/isBlock: segment %s/%s/%s, node %s/%s/%s, block %s/%s/%s, lot %s/%s/%s" % tuple(
    f(o) for o in (ab, a, block(), lot) for f in (ce.isGraphSegment, ce.isGraphNode, ce.isBlock)))

# The curve handle is set directly, not as an operation: the one left to undo is the closing merge.
history.undo(context, None, None)
print("undo closing merge -> %s (as open chain: %s)" % (counts(), counts() == open_chain))
