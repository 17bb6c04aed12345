# Cleans up a drawn graph and simplifies chains of segments (README's start command:
# mvn -B -q compile exec:exec -Dscript=examples/cleanup_simplify.py).
import math

def show(layer, label):
    print("%s: %d nodes, %d segments" % (label, len(layer.getNodes()), len(layer.getEdges())))
    for s in sorted(layer.getEdges(), key=lambda s: (s.getNode0().getPosition()[0], s.getNode0().getPosition()[2])):
        a, b = s.getNode0().getPosition(), s.getNode1().getPosition()
        print("   (%.1f, %.1f) - (%.1f, %.1f)  length %.1f" % (a[0], a[2], b[0], b[2], s.length()))

# two streets crossing at (100, 0) and a third one starting 2.2 m from the end of the first
layer = ce.createGraphSegments(None, [0, 0, 0, 200, 0, 0])[0].getLayer()
ce.createGraphSegments(layer, [100, 0, -100, 100, 0, 100])
ce.createGraphSegments(layer, [202, 0, 1, 300, 0, 50])
show(layer, "drawn")
ce.cleanupGraph(layer.getEdges(), None)
show(layer, "cleaned up")

# three collinear segments, and six segments along a quarter circle of radius 100 around (0, 300)
chains = ce.createGraphSegments(None, [0, 0, 0, 50, 0, 0, 100, 0, 0, 150, 0, 0])[0].getLayer()
arc = []
for i in range(7):
    arc += [100 * math.cos(math.radians(15 * i)), 0, 300 + 100 * math.sin(math.radians(15 * i))]
ce.createGraphSegments(chains, arc)
show(chains, "chains")
ce.simplifyGraph(chains, None)
show(chains, "simplified")
