# Run by the README's start command (-Dscript=examples/static_shapes.py): a block between streets
# of two widths, converted to static shapes; first street edges and edge attributes of its lots;
# start rules reset to the shape types.
from com.talmetra.cemodel import CEModelProvider, CEModelUtilities, CEObjectAttributeMap
from com.talmetra.cestreet import CEStreetLayer, CEStreetSegment, GraphOperations, StreetUtilities
from java.lang import Double
from java.util import ArrayList

model = CEModelProvider.getDefault().getCurrentModel()
attrs = model.getAttributeMap()

# a 100 x 60 loop: the streets along x 16 m wide, those along z 8 m (each with two 2 m sidewalks)
streets = CEStreetLayer()
model.addLayer(streets)
nodes = [GraphOperations.createNode(model, x, 0, z, "Node") for (x, z) in [(0, 0), (100, 0), (100, 60), (0, 60)]]
segs = ArrayList()
for i in range(4):
    s = GraphOperations.createSegmentAndAddRoadType(model, nodes[i], nodes[(i + 1) % 4], CEStreetSegment.RoadType.MAJOR.getLabel())
    attrs.putNoUpdate(s, CEStreetSegment.AF_STREET_WIDTH, Double(16.0 if i % 2 == 0 else 8.0))
    CEModelUtilities.setAttributeSourceNoUpdate(s, CEStreetSegment.AF_STREET_WIDTH, CEObjectAttributeMap.USER_UUID, attrs)
    segs.add(s)
streets.modify(segs, None, False)
block = list(streets.getAllBlocks())[0]
print("streets: %s" % ", ".join("%s->%s width %g (total %g)" % (
    tuple(s.getNode0().getPosition()[0::2]), tuple(s.getNode1().getPosition()[0::2]),
    StreetUtilities.getStreetWidth(s), StreetUtilities.getTotalWidth(s)) for s in segs))
print("block with %d lots" % len(block.getDerivables(False)))

def xz(v):
    p = v.getPosition(None).c
    return "(%.1f,%.1f)" % (p[0], p[2])

# 1. convert to static shapes
everything = ce.convertToStaticShapes([streets])
counts = {}
for o in everything.getLayerObjects(False):
    counts[o.getStartRule()] = counts.get(o.getStartRule(), 0) + 1
print("convertToStaticShapes(street layer) -> layer '%s' with %d shapes %s; layers now %d" % (
    everything.getLabel(), len(everything.getLayerObjects(False)), sorted(counts.items()), len(model.getLayers())))
everything.setVisible(False)  # only the lots below take part in the searches
lotLayer = ce.convertToStaticShapes([block])
lots = sorted(lotLayer.getLayerObjects(False), key=lambda s: [round(c, 1) for c in s.getBoundingBox().ext])
print("convertToStaticShapes(block) -> layer '%s' with %d shapes; layers now %d" % (
    lotLayer.getLabel(), len(lots), len(model.getLayers())))

# 2. first street edges: the lots and the streets they face
ce.computeFirstStreetEdges(list(lots) + list(segs))
print("computeFirstStreetEdges: first edge and street width along it")
for i, lot in enumerate(lots):
    e = lot.getEdge(0)
    widths = attrs.get(lot, "/ce/shape/streetWidth")
    print("  lot %2d: %s->%s width %s" % (i, xz(e.getVertex(0)), xz(e.getVertex(1)), widths[0] if widths else None))

# 3. edge attributes; the street category is read from the streets' "type" attribute, which is not
#    in the (empty) list of categories, so the street width ranks the front edge
ce.computeEdgeAttributes(lots, {"Street Category Attribute": "type"})
print("computeEdgeAttributes: tag category width per edge")
for i, lot in enumerate(lots):
    o, c, w = [attrs.get(lot, "/ce/edges/" + k) for k in ("orientation", "streetCategory", "streetWidth")]
    print("  lot %2d: %s" % (i, "; ".join("%s %s %.1fm %s %s %s" % (
        xz(lot.getEdge(k).getVertex(0)), xz(lot.getEdge(k).getVertex(1)), lot.getEdge(k).getLength(), o[k], c[k] or "-",
        "-" if w[k] != w[k] else "%g" % w[k]) for k in range(len(o)))))

# 4. reset shape attributes of the dynamic shapes of a street and of the block
shapes = list(segs[0].getDerivables(False)) + list(block.getDerivables(False))[:2]
for d in shapes:
    attrs.put(d, "/ce/rule/startRule", "Custom")
print("start rules before reset: %s" % [str(d.getStartRule()) for d in shapes])
ce.resetShapeAttributes([segs[0], block])
print("start rules after reset:  %s" % [str(d.getStartRule()) for d in shapes])
