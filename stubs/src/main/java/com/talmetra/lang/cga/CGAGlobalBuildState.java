// Stands in for the host application's registry of CGA build environments; not part of the plug-in.
package com.talmetra.lang.cga;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Gives the function environment of a function file, holding the file's current code. */
public final class CGAGlobalBuildState {
    private static final CGAGlobalBuildState DEFAULT = new CGAGlobalBuildState();

    public static CGAGlobalBuildState getDefault() {
        return DEFAULT;
    }

    public CGAFunctionEnvironment getCGAEnvironment(File functionFile) {
        Path p = functionFile == null ? null : functionFile.toPath();
        if (p == null || !Files.isRegularFile(p)) return new CGAFunctionEnvironment(functionFile, "");
        try {
            return new CGAFunctionEnvironment(functionFile, Files.readString(p));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
