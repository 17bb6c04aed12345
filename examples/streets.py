# Run by the README's start command: shows that the plug-in started and calls into it through `ce`.
from com.talmetra.cestreet import Activator

print("plug-in started: %s" % Activator.ID)
print("ce.isGraphSegment(None) -> %s" % ce.isGraphSegment(None))
