// Stands in for the host application's start; not part of the plug-in. It does the application's part and
// no more: starts the plug-in, registers what its plugin.xml declares, makes an empty current model and
// runs a Python script with Jython, where `ce.<name>(...)` calls the registered @ScriptMethod <name>.
package com.talmetra.app;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.corebounce.inspectors.IInspectorProvider;
import org.corebounce.inspectors.InspectorRegistry;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.eclipse.jface.wizard.Wizard;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cestreet.Activator;

public class Launcher {
    /** The registered script methods by script name. */
    public final Map<String, List<Method>> scriptMethods = new LinkedHashMap<>();
    /** Every element of plugin.xml by extension point, in file order. */
    public final Map<String, List<Element>> extensions = new LinkedHashMap<>();
    /** The application's own import wizards by name, made anew for each use (File > Import). */
    public final Map<String, Supplier<Wizard>> importWizards = new LinkedHashMap<>();
    public Activator activator;
    public CEModel model;
    /** Names bound in the script besides `ce` (with --gui: `workbench`, the window). */
    public final Map<String, Object> scriptGlobals = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean gui = rest.remove("--gui");
        rest.remove("--no-gui"); // the pom's default for -Dgui
        if (rest.isEmpty()) {
            System.err.println("usage: Launcher [--gui | --no-gui] script.py [args...]");
            System.exit(2);
        }
        Launcher launcher = new Launcher();
        launcher.start();
        // step 5: the window, made before the script so that the script can drive it as `workbench`
        Workbench workbench = gui ? new Workbench(launcher) : null;
        launcher.scriptGlobals.put("workbench", workbench);
        try {
            launcher.runScript(rest.get(0), rest.subList(1, rest.size()).toArray(new String[0]));
        } catch (PyException e) {
            System.err.println(e);
            System.exit(1);
        }
        if (workbench != null) {
            workbench.run();
            workbench.display.dispose();
        }
    }

    /** Steps 1 to 3 of the start: the plug-in, its registrations, an empty current model. */
    public void start() throws Exception {
        activator = new Activator();
        activator.start(bundleContext(Activator.ID));
        register();
        new PolylineImporter();
        importWizards.put("Polyline Text File", PolylineImportWizard::new);
        model = new CEModel(null);
        CEModelProvider.getDefault().setCurrentModel(model);
    }

    private void register() throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/plugin.xml")) {
            NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("extension");
            for (int i = 0; i < points.getLength(); i++) {
                Element point = (Element) points.item(i);
                List<Element> elements = extensions.computeIfAbsent(point.getAttribute("point"), k -> new ArrayList<>());
                for (org.w3c.dom.Node n = point.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element)
                        elements.add((Element) n);
            }
        }
        for (List<Element> elements : extensions.values())
            for (Element e : elements)
                if (e.hasAttribute("class"))
                    Class.forName(e.getAttribute("class"), false, Launcher.class.getClassLoader());
        for (Element e : extensions.getOrDefault("org.corebounce.script.scriptInterfaces", List.of()))
            for (Method m : Class.forName(e.getAttribute("class")).getMethods()) {
                ScriptMethod sm = m.getAnnotation(ScriptMethod.class);
                if (sm != null && Modifier.isStatic(m.getModifiers()))
                    scriptMethods.computeIfAbsent(sm.name(), k -> new ArrayList<>()).add(m);
            }
        for (Element e : extensions.getOrDefault("org.corebounce.inspectors.inspectorProviders", List.of()))
            InspectorRegistry.registerProvider((IInspectorProvider) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance());
        for (Element e : extensions.getOrDefault("org.corebounce.inspectors.inspectors", List.of()))
            InspectorRegistry.registerAdapter(Class.forName(e.getAttribute("class")), Class.forName(e.getAttribute("objectClass")));
    }

    /** Step 4: runs a Python script with `ce` bound to the registered script methods. */
    public void runScript(String file, String[] args) {
        Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.cachedir.skip", "true");
        props.setProperty("python.console.encoding", "UTF-8");
        PythonInterpreter.initialize(System.getProperties(), props, new String[] { file });
        try (PythonInterpreter py = new PythonInterpreter()) {
            PySystemState sys = py.getSystemState();
            sys.argv.clear();
            sys.argv.append(Py.newString(file));
            for (String a : args)
                sys.argv.append(Py.newString(a));
            py.set("ce", new Ce());
            for (Map.Entry<String, Object> g : scriptGlobals.entrySet())
                py.set(g.getKey(), g.getValue());
            py.execfile(file);
        }
    }

    /** The script's `ce`: each attribute is the registered script method of that name. */
    class Ce extends PyObject {
        @Override
        public PyObject __findattr_ex__(String name) {
            List<Method> methods = scriptMethods.get(name);
            return methods == null ? super.__findattr_ex__(name) : new Call(name, methods);
        }
    }

    static class Call extends PyObject {
        private final String name;
        private final List<Method> methods;

        Call(String name, List<Method> methods) {
            this.name = name;
            this.methods = methods;
        }

        @Override
        public PyObject __call__(PyObject[] args, String[] keywords) {
            int positional = args.length - keywords.length;
            for (Method m : methods) {
                Object[] javaArgs = convert(m, args, positional, keywords);
                if (javaArgs == null)
                    continue;
                try {
                    return Py.java2py(m.invoke(null, javaArgs));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw Py.JavaError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw Py.JavaError(e);
                }
            }
            throw Py.TypeError("ce." + name + ": no form takes these arguments");
        }

        /** Python arguments as the method's Java arguments, or null where they do not fit. */
        private static Object[] convert(Method m, PyObject[] args, int positional, String[] keywords) {
            Class<?>[] types = m.getParameterTypes();
            if (positional > types.length)
                return null;
            PyObject[] given = new PyObject[types.length];
            System.arraycopy(args, 0, given, 0, positional);
            for (int k = 0; k < keywords.length; k++) {
                int i = indexOf(m, keywords[k]);
                if (i < 0 || given[i] != null)
                    return null;
                given[i] = args[positional + k];
            }
            Object[] out = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (given[i] == null) {
                    ScriptArgument a = argument(m, i);
                    if (a == null || a.defaultValue() != ScriptArgument.Value.NULL || types[i].isPrimitive())
                        return null;
                    continue;
                }
                Object v = given[i] == Py.None ? null : given[i].__tojava__(types[i]);
                if (v == Py.NoConversion || (v == null && types[i].isPrimitive()))
                    return null;
                out[i] = v;
            }
            return out;
        }

        private static int indexOf(Method m, String keyword) {
            for (int i = 0; i < m.getParameterCount(); i++) {
                ScriptArgument a = argument(m, i);
                if (a != null && a.name().equals(keyword))
                    return i;
            }
            return -1;
        }

        private static ScriptArgument argument(Method m, int i) {
            for (Annotation a : m.getParameterAnnotations()[i])
                if (a instanceof ScriptArgument)
                    return (ScriptArgument) a;
            return null;
        }
    }

    /**
     * The application's plug-in class loader, made the system class loader with
     * -Djava.system.class.loader=com.talmetra.app.Launcher$BundleClassLoader: it defines the classes of the
     * class path itself and, as a bundle does, takes resource names that begin with '/'.
     */
    public static class BundleClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        public BundleClassLoader(ClassLoader parent) throws MalformedURLException {
            super(classPath(), parent.getParent());
        }

        private static URL[] classPath() throws MalformedURLException {
            String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[entries.length];
            for (int i = 0; i < entries.length; i++)
                urls[i] = new File(entries[i]).toURI().toURL();
            return urls;
        }

        @Override
        public URL findResource(String name) {
            return super.findResource(name.startsWith("/") ? name.substring(1) : name);
        }

        @Override
        public java.util.Enumeration<URL> findResources(String name) throws java.io.IOException {
            return super.findResources(name.startsWith("/") ? name.substring(1) : name);
        }

        /** Called by the JVM for agents and tools that append to the class path. */
        void appendToClassPathForInstrumentation(String path) throws MalformedURLException {
            addURL(new File(path).toURI().toURL());
        }
    }

    /** The OSGi context that Plugin.start reads its bundle from: a bundle that knows its symbolic name. */
    private static BundleContext bundleContext(String id) {
        // Every method of this bundle but getSymbolicName, and of the context but getBundle (any
        // overload), gives false, 0 or null, unlike an OSGi framework's: getState is 0 and
        // getBundleContext is null.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Launcher.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (p, m, a) -> m.getName().equals("getSymbolicName") ? id : defaultValue(m.getReturnType()));
        return (BundleContext) Proxy.newProxyInstance(Launcher.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (p, m, a) -> m.getName().equals("getBundle") ? bundle : defaultValue(m.getReturnType()));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
