// Stands in for the host application's logger; not part of the plug-in. Writes to stderr.
package org.corebounce.rcp;

public class Log {
    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log get(Object owner) {
        return new Log(owner instanceof Class ? ((Class<?>) owner).getName() : owner.getClass().getName());
    }

    private void print(String level, String msg, Throwable t) {
        System.err.println("[" + level + "] " + name + ": " + msg);
        if (t != null) t.printStackTrace();
    }

    public void severe(String msg) { print("SEVERE", msg, null); }

    public void severe(String msg, Throwable t) { print("SEVERE", msg, t); }

    public void severeNoDialog(Throwable t) { print("SEVERE", String.valueOf(t), t); }

    public void info(String msg) { print("INFO", msg, null); }

    public void warning(Throwable t) { print("WARNING", String.valueOf(t), t); }
}
