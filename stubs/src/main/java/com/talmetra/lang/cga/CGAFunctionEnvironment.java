// Stands in for the host application's CGA function file environment; not part of the plug-in.
package com.talmetra.lang.cga;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** The function code of one function file, held as text. */
public class CGAFunctionEnvironment {
    public static class Document {
        private final StringBuilder text;

        Document(String text) {
            this.text = new StringBuilder(text == null ? "" : text);
        }

        public int getLength() {
            return text.length();
        }

        public String get() {
            return text.toString();
        }

        public void replace(int offset, int length, String s) {
            text.replace(offset, offset + length, s);
        }
    }

    private final File file;
    private final Document document;

    public CGAFunctionEnvironment(File file, String code) {
        this.file = file;
        this.document = new Document(code);
    }

    public Document getDocument() {
        return document;
    }

    /** Writes the document back to its function file, if it has one. */
    public void save() {
        if (file == null) return;
        try {
            Files.writeString(file.toPath(), document.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
