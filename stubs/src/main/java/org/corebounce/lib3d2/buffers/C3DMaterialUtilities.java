// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2.buffers;

public class C3DMaterialUtilities {
    public static class C3DSimpleMaterial implements IC3DMaterial {
        private final String texturePath;
        private final boolean transparent;

        public C3DSimpleMaterial(String texturePath, boolean transparent) {
            this.texturePath = texturePath;
            this.transparent = transparent;
        }

        @Override
        public String getWSTexturePathShortened() {
            return texturePath;
        }

        public boolean isTransparent() {
            return transparent;
        }
    }
}
