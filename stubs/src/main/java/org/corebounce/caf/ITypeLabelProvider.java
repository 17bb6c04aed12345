// Stands in for the host application's type label interface; not part of the plug-in.
package org.corebounce.caf;

import org.eclipse.swt.graphics.Image;

public interface ITypeLabelProvider {
    enum ImageSize {
        SMALL_16x16,
        WIDE_42x32
    }

    String getTypeLabel();

    Image getTypeImage(ImageSize size);

    float getTypeSortKey();
}
