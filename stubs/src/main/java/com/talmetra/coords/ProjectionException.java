// Stands in for the host application's coordinate systems; not part of the plug-in.
package com.talmetra.coords;

public class ProjectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProjectionException(String message) {
        super(message);
    }

    public ProjectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
