// Stands in for the host application's export framework; not part of the plug-in.
package com.talmetra.ceexport;

public class ExportResult {
    private final boolean successful;

    public ExportResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
