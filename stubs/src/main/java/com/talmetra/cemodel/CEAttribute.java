// Stands in for the host application's layer function attribute; not part of the plug-in.
package com.talmetra.cemodel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.esri.lang.cga.CGABackendInfo;

/**
 * The CGA function code of a layer. Its attributes are the "attr name = value" lines; a value that
 * is a number, true/false or a quoted string is the attribute's value everywhere on the layer. The
 * code is also kept in a function file for the CGA environment.
 */
public class CEAttribute {
    private static final Pattern ATTR = Pattern.compile("(?m)^[ \\t]*attr[ \\t]+([A-Za-z_][A-Za-z0-9_.]*)[ \\t]*=[ \\t]*([^\\n]*?)[ \\t]*$");

    private final CELayer layer;
    private String code;
    private File functionFile;

    public CEAttribute(CELayer layer) {
        this(layer, "");
    }

    public CEAttribute(CELayer layer, String code) {
        this.layer = layer;
        this.code = code == null ? "" : code;
    }

    public void setFunctionsCode(String code) {
        this.code = code == null ? "" : code;
        if (functionFile != null)
            write();
    }

    /** The file holding the code (created on first use). */
    public File getFunctionFile() {
        if (functionFile == null) {
            try {
                functionFile = File.createTempFile("layer-function", ".cga");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            functionFile.deleteOnExit();
            write();
        }
        return functionFile;
    }

    private void write() {
        try {
            Files.writeString(functionFile.toPath(), code);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The names of the attributes whose constant value has the given type, in code order. */
    public List<String> getAttributeNames(CGABackendInfo.Type type) {
        List<String> ret = new ArrayList<>();
        Matcher m = ATTR.matcher(code);
        while (m.find())
            if (type == null || type == typeOf(m.group(2)))
                ret.add(m.group(1));
        return ret;
    }

    private static CGABackendInfo.Type typeOf(String value) {
        if (value.equals("true") || value.equals("false"))
            return CGABackendInfo.Type.BOOL;
        if (value.startsWith("\""))
            return CGABackendInfo.Type.STR;
        try {
            Double.parseDouble(value);
            return CGABackendInfo.Type.FLOAT;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String valueOf(String name) {
        Matcher m = ATTR.matcher(code);
        String ret = null;
        while (m.find())
            if (m.group(1).equals(name))
                ret = m.group(2);
        return ret;
    }

    /** The value of a number attribute at (x, z), null if there is none. */
    public Double getFloatAttribute(String name, CELayer layer, float x, float z) {
        String v = valueOf(name);
        return v != null && typeOf(v) == CGABackendInfo.Type.FLOAT ? Double.valueOf(v) : null;
    }

    public Boolean getBooleanAttribute(String name, CELayer layer, float x, float z) {
        String v = valueOf(name);
        return v != null && typeOf(v) == CGABackendInfo.Type.BOOL ? Boolean.valueOf(v) : null;
    }

    public String getStringAttribute(String name, CELayer layer, float x, float z) {
        String v = valueOf(name);
        return v != null && typeOf(v) == CGABackendInfo.Type.STR ? v.substring(1, v.endsWith("\"") && v.length() > 1 ? v.length() - 1 : v.length())
                : null;
    }

    /** Moves xz[0], xz[1] onto the area the layer covers; function layers cover the whole plane. */
    public void clampXZ(float[] xz) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CEAttribute && ((CEAttribute) o).layer == layer && ((CEAttribute) o).code.equals(code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(layer), code);
    }
}
