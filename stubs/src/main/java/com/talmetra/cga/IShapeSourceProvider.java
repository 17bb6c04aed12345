// Stands in for the host application's shape source provider interface; not part of the plug-in.
package com.talmetra.cga;

public interface IShapeSourceProvider {
    /** The attribute key prefix of the shapes this source generates, e.g. "/ce/street/". */
    String getShapeSourcePrefix();
}
