// Stands in for the host application's journal transaction failure; not part of the plug-in.
package com.talmetra.cejournal;

public class CETransactionException extends Exception {
    public CETransactionException(String message) {
        super(message);
    }
}
