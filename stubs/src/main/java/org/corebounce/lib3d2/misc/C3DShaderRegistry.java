// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.misc;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.lib3d2.IC3DRenderHost;

/** Shader programs per render host and name, created on first request (inert: nothing is compiled). */
public class C3DShaderRegistry {
    private static final Map<IC3DRenderHost, Map<String, C3DGLSLProgram>> PROGRAMS = new HashMap<>();

    public static synchronized C3DGLSLProgram getGLSLProgram(IC3DRenderHost host, String name) {
        return PROGRAMS.computeIfAbsent(host, h -> new HashMap<>()).computeIfAbsent(name, C3DGLSLProgram::new);
    }
}
