// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.ui.tools;

/** A tool whose current drawn length can be constrained. */
public interface IConstrainedLengthProvider {
    float getConstrainableLength();

    void setConstrainableLength(float length);
}
