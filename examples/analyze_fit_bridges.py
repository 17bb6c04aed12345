# Run by the README's start command with -Dscript=examples/analyze_fit_bridges.py: analyze a graph,
# fit widths between shapes, generate bridges, align to a sloped terrain, smooth and straighten curves.
from java.lang import Class
from jarray import array
from com.talmetra.cemodel import CEModelProvider
from com.talmetra.ceattribute import CEFunctionAttributeLayer
from com.talmetra.ceshape import CEMeshLayer
from com.talmetra.cga import CESingleDerivableSource
from com.talmetra.cestreet import StreetUtilities
from com.talmetra.cestreet.algos import StreetIntegrationAttributes

model = CEModelProvider.getDefault().getCurrentModel()
am = model.getAttributeMap()

def heights(layer):
    return sorted((round(p[0]), round(p[1], 2), round(p[2])) for p in [n.getPosition() for n in layer.getNodes()])

def seg(layer, a, b):
    for e in layer.getEdges():
        if sorted([list(e.getNode0().getPosition()), list(e.getNode1().getPosition())]) == sorted([a, b]):
            return e

# 1. analyzeGraph on a 3x3 grid (100 m blocks) whose middle streets run on one block further each way;
#    "stub" is that extension of the centre street, "edge" a street of the grid's border
grid = ce.createGraphSegments(None, [0,0,0, 100,0,0, 200,0,0])[0].getLayer()
ce.createGraphSegments(grid, [0,0,200, 100,0,200, 200,0,200])
ce.createGraphSegments(grid, [-100,0,100, 0,0,100, 100,0,100, 200,0,100, 300,0,100])
ce.createGraphSegments(grid, [0,0,0, 0,0,100, 0,0,200])
ce.createGraphSegments(grid, [200,0,0, 200,0,100, 200,0,200])
ce.createGraphSegments(grid, [100,0,-100, 100,0,0, 100,0,100, 100,0,200, 100,0,300])
ce.cleanupGraph(grid, None)
streets = [("centre", seg(grid, [100,0,100], [200,0,100])), ("stub  ", seg(grid, [200,0,100], [300,0,100])),
           ("edge  ", seg(grid, [100,0,0], [200,0,0]))]
ce.analyzeGraph(grid, None)
print("analyzeGraph (mode B): %d streets, %d nodes" % (len(grid.getEdges()), len(grid.getNodes())))
for name, e in streets:
    print("  %s integrationGlobal %.3f integrationLocal %.3f inbetweenCentrality %.3f rule %s" % (name,
          am.getFloatVal(e, "integrationGlobal"), am.getFloatVal(e, "integrationLocal"), am.getFloatVal(e, "inbetweenCentrality"),
          am.getStringVal(e.getDerivables(False)[0], "/ce/rule/ruleFile")))
c = StreetIntegrationAttributes()
c.setMode(StreetIntegrationAttributes.Mode.C)
ce.analyzeGraph(grid, c)
print("analyzeGraph (mode C), lanes %d..%d, sidewalks %.0f..%.0f:" % (c.STREET_LANES_MIN, c.STREET_LANES_MAX, c.SIDEWALK_WIDTH_MIN, c.SIDEWALK_WIDTH_MAX))
for name, e in streets:
    print("  %s streetWidth %.2f sidewalkWidthLeft %.2f sidewalkWidthRight %.2f" % (name,
          StreetUtilities.getStreetWidth(e), StreetUtilities.getSidewalkWidth(e, True), StreetUtilities.getSidewalkWidth(e, False)))

# 2. fitStreetWidths: a street along x between a shape 6 m to its left (z < 0) and one 10 m to its right
street = ce.createGraphSegments(None, [0,0,-500, 100,0,-500])
shapes = CEMeshLayer("Shapes")
model.addLayer(shapes)
for z0, z1 in ((-530, -506), (-490, -470)):
    shapes.modify([CESingleDerivableSource(model, "shape", array([array([0,0,z0, 100,0,z0, 100,0,z1, 0,0,z1], 'f')], Class.forName("[F")),
                   array([array([0,1,2,3], 'i')], Class.forName("[I")), array([array([4], 'i')], Class.forName("[I")), None)], None, False)
def widths(t):
    s = street[0]
    print("  %s streetWidth %.2f sidewalks %.2f/%.2f streetOffset %.2f" % (t, StreetUtilities.getStreetWidth(s),
          StreetUtilities.getSidewalkWidth(s, True), StreetUtilities.getSidewalkWidth(s, False), StreetUtilities.getStreetOffset(s)))
print("fitStreetWidths:")
widths("before")
ce.fitStreetWidths(street, None)
widths("after ")

# 3. generateBridges: a street crossing another one level up (layer = 1)
ground = ce.createGraphSegments(None, [-200,0,1000, 0,0,1000, 200,0,1000])
cross = ce.createGraphSegments(ground[0].getLayer(), [0,0,800, 0,0,1200])
am.put(cross[0], "layer", 1.0)
print("generateBridges:")
print("  before %s" % heights(ground[0].getLayer()))
ce.generateBridges(ground[0].getLayer(), None)
print("  after  %s" % heights(ground[0].getLayer()))

# 4. alignGraph onto a sloped elevation layer
terrain = CEFunctionAttributeLayer("Slope")
terrain.getFunctionAttribute().setFunctionsCode("attr elevation = 10 + x * 0.1 - z * 0.05\n")
model.addLayer(terrain)
road = ce.createGraphSegments(None, [0,0,-1000, 100,0,-1000, 200,0,-900])
ce.alignGraph(road, None)
print("alignGraph on 'elevation = 10 + x * 0.1 - z * 0.05': %s" % heights(road[0].getLayer()))

# 5. curve handles (relative to the chord) of a street turning by 27 degrees, then by 63 degrees
curve = ce.createGraphSegments(None, [0,0,-2000, 100,0,-2000, 200,0,-1950, 200,0,-1800])
def handles(t):
    print("  %-8s %s" % (t, "  ".join("%s %s / %s %s" % (s.getCurveHandleState(True), [round(v, 3) for v in s.getCurveHandle(None, True).c],
          s.getCurveHandleState(False), [round(v, 3) for v in s.getCurveHandle(None, False).c]) for s in curve)))
print("curves:")
ce.setCurveSmooth(curve)
handles("smooth")
ce.setCurveStraight(curve)
handles("straight")
ce.curveAutoSmooth(curve, None)
handles("auto")
