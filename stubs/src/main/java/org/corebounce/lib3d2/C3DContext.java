// Stands in for the host application's 3D library; not part of the plug-in.
package org.corebounce.lib3d2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

/**
 * State of one 3D view: a top-down orthographic camera over the x-z plane (screen right is +x,
 * screen down is +z), the visible, selected and hovered objects, view flags and colours. The
 * renderer only records draw calls.
 */
public class C3DContext {
    /** Hover marker meaning "the pointer is over the selection". */
    public static final IC3DObject HOVER_SEL = () -> new C3DBoundingBox();

    public boolean isolationEnabled;
    public boolean doingBigDrag;
    public boolean selectionChanged;
    public float lineWidth = 1f;
    public IC3DRenderHost renderHost;
    public C3DColor errorColor = new C3DColor(1f, 0f, 0f);
    public C3DColor constraintColor = new C3DColor(1f, 0.6f, 0f);
    public C3DColor wireframeSelColor = new C3DColor(1f, 1f, 0f);
    public C3DColor wireframeColor = new C3DColor(0f, 0f, 0f);
    public C3DColor hoverColor = new C3DColor(0.4f, 0.8f, 1f);

    private final C3DFlagDependentSet visibleObjects = new C3DFlagDependentSet();
    private final Set<Object> selection = Collections.newSetFromMap(new IdentityHashMap<>());
    private Object selectedLead;
    private IC3DObject hoverObject;
    private final Set<String> viewFlags = new HashSet<>();
    private final IRenderer.Recording renderer = new IRenderer.Recording();
    private IRenderer.Mode initialUiMode = IRenderer.Mode.M_SHADED;
    private int colorPolicy;
    private final Camera camera = new Camera();
    private final Viewport viewport = new Viewport();
    private final Quadrics quadrics = new Quadrics();

    public C3DContext() {
        viewFlags.add("INITIAL_SHAPE");
        viewFlags.add("GRAPH");
    }

    public final class Camera {
        private final Vector3Df center = new Vector3Df();
        private float unitsPerPixel = 1f;

        /** Rotation angles in degrees; x = -90 looks straight down. */
        public Vector3Df getRotate() {
            return new Vector3Df(-90, 0, 0);
        }

        /** The point of the x-z plane shown at the viewport centre. */
        public Vector3Df getCenter() {
            return new Vector3Df(center);
        }

        public float getUnitsPerPixel() {
            return unitsPerPixel;
        }

        public void set(float centerX, float centerZ, float unitsPerPixel) {
            center.set(centerX, 0, centerZ);
            this.unitsPerPixel = unitsPerPixel;
        }

        /** Unit vector from a point towards the camera. */
        public Vector3Df getNegatedViewVector() {
            return new Vector3Df(0, 1, 0);
        }
    }

    public final class Viewport {
        private int width = 800, height = 600;

        public Size getSize() {
            return new Size(width, height);
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class Size {
        private final int width, height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Vector2Df getGL() {
            return new Vector2Df(width, height);
        }
    }

    /** A render-space point mapped to the viewport. */
    public static final class ViewportPosition {
        private final UIVector screen;

        ViewportPosition(UIVector screen) {
            this.screen = screen;
        }

        public UIVector getScreenPos() {
            return screen;
        }
    }

    /**
     * Draws quadric shapes; inert: the draw calls are recorded by the renderer, a disk (in the x-y plane of
     * the model-view matrix) as a triangle fan whose vertices (centre, then the rim) are kept in the state.
     */
    public final class Quadrics {
        public void drawCallDisk(GL4 gl, C3DContext context, IImmutableState state, double[] modelView, double[] projection,
                IRenderer.PolygonMode mode, double innerRadius, double outerRadius, int slices, int loops) {
            double[] m = modelView != null ? modelView : new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
            float[] v = new float[3 * (slices + 2)];
            for (int i = 0; i < slices + 2; i++) {
                double a = 2 * Math.PI * (i - 1) / slices, x = i == 0 ? 0 : outerRadius * Math.cos(a), y = i == 0 ? 0 : outerRadius * Math.sin(a);
                for (int k = 0; k < 3; k++)
                    v[3 * i + k] = (float) (m[k] * x + m[4 + k] * y + m[12 + k]);
            }
            getRenderer().drawCallArrays(state(state).with("vertices", v), modelView, projection, GL4.GL_TRIANGLE_FAN, 0, slices + 2);
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public Quadrics getQuadrics() {
        return quadrics;
    }

    public IRenderer.Recording getRenderer() {
        return renderer;
    }

    /** The pick ray through the pointer: straight down from above the scene. */
    public void getViewRay(UIVector v, Vector3Df origin, Vector3Df direction) {
        Size s = viewport.getSize();
        float x = camera.center.c[0] + (v.x - s.width * 0.5f) * camera.unitsPerPixel;
        float z = camera.center.c[2] + (v.y - s.height * 0.5f) * camera.unitsPerPixel;
        origin.set(x, 1e5f, z);
        direction.set(0, -1, 0);
    }

    public C3DPickRay getViewRay(UIVector v) {
        C3DPickRay ray = new C3DPickRay();
        getViewRay(v, ray._getOrigin(), ray._getDirection());
        return ray;
    }

    public ViewportPosition mapToViewport(Vector3Df p) {
        Size s = viewport.getSize();
        float sx = s.width * 0.5f + (p.c[0] - camera.center.c[0]) / camera.unitsPerPixel;
        float sy = s.height * 0.5f + (p.c[2] - camera.center.c[2]) / camera.unitsPerPixel;
        return new ViewportPosition(new UIVector(sx, sy, s.height));
    }

    /** Render-space length of the given number of pixels at the point. */
    public float mapViewportToRenderScale(Vector3Df p, float pixels) {
        return pixels * camera.unitsPerPixel;
    }

    /**
     * Matrix (column-major) that maps the render-space column of the given pixel radius around the
     * pointer onto [-1,1]^3, as used by the pick tests of IC3DIntersectableObject.
     */
    public float[] getPickMatrix(UIVector pointer, float pixels) {
        Vector3Df o = new Vector3Df(), d = new Vector3Df();
        getViewRay(pointer, o, d);
        float r = Math.max(1e-6f, mapViewportToRenderScale(o, pixels)), h = 1e6f;
        return new float[] { 1 / r, 0, 0, 0, 0, 1 / h, 0, 0, 0, 0, 1 / r, 0, -o.c[0] / r, 0, -o.c[2] / r, 1 };
    }

    public boolean isViewFlagSet(String flag) {
        return viewFlags.contains(flag);
    }

    public void setViewFlag(String flag, boolean on) {
        if (on)
            viewFlags.add(flag);
        else
            viewFlags.remove(flag);
    }

    public void enableViewFlagIfNotChecked(String flag) {
        viewFlags.add(flag);
    }

    public C3DFlagDependentSet getVisibleObjects() {
        return visibleObjects;
    }

    public boolean isVisible(Object o) {
        return visibleObjects.contains(o);
    }

    public void addToIsolation(Collection<? extends IC3DObject> objects) {
        visibleObjects.addToIsolation(objects);
    }

    public void setSelection(Collection<?> objects, Object lead) {
        selection.clear();
        selection.addAll(objects);
        selectedLead = lead;
        selectionChanged = true;
    }

    public boolean isSelected(Object o) {
        return selection.contains(o);
    }

    public boolean renderSelected(Object o) {
        return isSelected(o);
    }

    public Object getSelectedLeadObject() {
        return selectedLead;
    }

    public IC3DObject getHoverObject() {
        return hoverObject;
    }

    public void setHoverObject(IC3DObject o) {
        hoverObject = o;
    }

    public IRenderer.Mode getInitialUiMode() {
        return initialUiMode;
    }

    public void setInitialUiMode(IRenderer.Mode mode) {
        initialUiMode = mode;
        renderer.setUiMode(mode);
    }

    public int getColorPolicyAsUniform() {
        return colorPolicy;
    }

    private static IRenderer.State state(IImmutableState s) {
        return s instanceof IRenderer.State ? (IRenderer.State) s : new IRenderer.State();
    }

    public IImmutableState setLineStippleShader(GL4 gl, IImmutableState state, int factor, int pattern, float width, boolean smooth) {
        return state(state).with("lineStipple", new float[] { factor, pattern, width });
    }

    public IImmutableState setThickLinesShader(GL4 gl, IImmutableState state, float width, boolean smooth) {
        return state(state).with("lineWidth", width);
    }
}
