// Stands in for the host application's image registry; not part of the plug-in.
package org.corebounce.swt;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** Inert: it never creates a display; where an icon resource is absent (or cannot be read) it gives null. */
public class ImageRegistry {
    private static final Map<String, Image> IMAGES = new HashMap<>();

    private static URL find(String path) {
        return ImageRegistry.class.getResource(path.startsWith("/") ? path : "/" + path);
    }

    /** The icon at path as an image on the current thread's display; null without a display or icon. */
    public static Image getPluginImage(String pluginId, String path) {
        URL url = find(path);
        Display display = Display.getCurrent();
        if (url == null || display == null) return null;
        Image img = IMAGES.get(path);
        if (img != null && !img.isDisposed()) return img;
        try (InputStream in = url.openStream()) {
            img = new Image(display, in);
        } catch (Exception e) {
            return null;
        }
        IMAGES.put(path, img);
        return img;
    }

    public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
        URL url = find(path);
        return url == null ? null : ImageDescriptor.createFromURL(url);
    }
}
