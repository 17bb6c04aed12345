# Grows streets from a single segment with the default settings and with two presets (README's start
# command: mvn -B -q compile exec:exec -Dscript=examples/grow_streets.py). Growth is random: counts vary.
from com.talmetra.cestreet.wizards import StreetCreationPreset

def grow(settings, label):
    seed = ce.createGraphSegments(None, [100, 0, 0, 200, 0, 0])  # a new street layer with one segment
    layer = seed[0].getLayer()
    ce.growStreets(seed, settings)
    if settings is None:
        patterns = "default settings"
    else:
        patterns = "%s/%s" % (settings.basicGroup.MAIN_STREET_PATTERN, settings.basicGroup.SIDE_STREET_PATTERN)
    print("%-15s (%s): %d nodes, %d segments, %d blocks" % (label, patterns, len(layer.getNodes()),
                                                           len(layer.getEdges()), len(layer.getAllBlocks())))

print("seed: 2 nodes, 1 segment; 500 streets are grown each time")
grow(None, "default")
for preset in (StreetCreationPreset.PRESETS[2], StreetCreationPreset.PRESETS[4]):
    grow(preset.streetAttr, preset.streetAttr.getKey())

# environment: a slope (elevation 0.1 * x) and an obstacle north of z = 150 stop and shape the growth
from com.talmetra.ceattribute import CEFunctionAttributeLayer
from com.talmetra.cestreet.algos import StreetCreatorAttributes
model = ce.createGraphSegments(None, [100, 0, 0, 200, 0, 0])[0].getModel()
terrain, wall = CEFunctionAttributeLayer("terrain"), CEFunctionAttributeLayer("wall")
terrain.getFunctionAttribute().setFunctionsCode("attr elevation = 0.1 * x\n")
wall.getFunctionAttribute().setFunctionsCode("attr obstacle = z > 150\n")
model.addLayer(terrain)
model.addLayer(wall)
settings = StreetCreatorAttributes()
settings.basicGroup.NUM_STREETS = 100
settings.environmentGroup.heightmapLayer = terrain
settings.environmentGroup.obstaclemapLayer = wall
seed = ce.createGraphSegments(None, [100, 0, 0, 200, 0, 0])
layer = seed[0].getLayer()  # taken before growing: a street that T-joins the seed splits it off its layer
ce.growStreets(seed, settings)
nodes = layer.getNodes()
grown = [n for n in nodes if n not in (seed[0].getNode0(), seed[0].getNode1())]  # the seed keeps its height 0
print("with terrain and obstacle: %d nodes; largest z %.1f (obstacle at 150); grown nodes off the slope: %d"
      % (len(nodes), max([n.getPosition()[2] for n in nodes]),
         len([n for n in grown if abs(n.getPosition()[1] - 0.1 * n.getPosition()[0]) > 0.01])))
