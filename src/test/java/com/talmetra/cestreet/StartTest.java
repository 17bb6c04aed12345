/*
 * Starts the launcher and checks the plug-in ID and that the launcher's model is the provider's
 * current model. It then compares the names of ScriptInterfaceStreets' public @ScriptMethod
 * methods with those the launcher registered, and runs a Python script that writes three `ce`
 * results to a temporary file.
 */
package com.talmetra.cestreet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.script.ScriptMethod;
import org.junit.jupiter.api.Test;

import com.talmetra.app.Launcher;
import com.talmetra.cemodel.CEModelProvider;

/** The start: the plug-in is started, registered from plugin.xml and reached from a script through `ce`. */
class StartTest {

    @Test
    void scriptReachesEveryScriptMethodThroughCe() throws Exception {
        Launcher launcher = new Launcher();
        launcher.start();
        assertEquals("com.talmetra.cestreet", Activator.ID);
        assertTrue(launcher.model == CEModelProvider.getDefault().getCurrentModel());

        Set<String> declared = new TreeSet<>();
        // getMethods also returns public inherited methods; TreeSet equality ignores order and
        // merges duplicate names.
        for (Method m : ScriptInterfaceStreets.class.getMethods())
            if (m.getAnnotation(ScriptMethod.class) != null)
                declared.add(m.getAnnotation(ScriptMethod.class).name());
        assertEquals(declared, new TreeSet<>(launcher.scriptMethods.keySet()));

        Path script = Files.createTempFile("start", ".py");
        Path out = Files.createTempFile("start", ".txt");
        // The script opens the path it gets as its first argument and writes the three booleans,
        // which Python prints as False.
        Files.writeString(script, String.join("\n",
                "import sys",
                "f = open(sys.argv[1], 'w')",
                "f.write('%s %s %s' % (ce.isGraphSegment(None), ce.isGraphNode(None), ce.isBlock(None)))",
                "f.close()", ""));
        launcher.runScript(script.toString(), new String[] { out.toString() });
        assertEquals("False False False", Files.readString(out));
    }
}
