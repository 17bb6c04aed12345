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
import com.esri.prt.clients.ce.IAttributeObject;

/**
 * The CGA function code of a layer. Its attributes are the "attr name = value" lines. A value is a
 * number, true/false, a quoted string or an expression (+ - * / %, < <= > >= == !=, parentheses, other
 * attributes of the code, x and z of the sampled point, pow rint sqrt abs floor ceil min max exp ln,
 * and getFloatObjectAttr("name", b): the object's own attribute). The code is also kept in a
 * function file for the CGA environment.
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

    private CGABackendInfo.Type typeOf(String value) {
        if (value.equals("true") || value.equals("false"))
            return CGABackendInfo.Type.BOOL;
        if (value.startsWith("\""))
            return CGABackendInfo.Type.STR;
        Object v = new Eval(0f, 0f, null).value(value);
        return v instanceof String ? CGABackendInfo.Type.STR : v instanceof Boolean ? CGABackendInfo.Type.BOOL : CGABackendInfo.Type.FLOAT;
    }

    private String valueOf(String name) {
        Matcher m = ATTR.matcher(code);
        String ret = null;
        while (m.find())
            if (m.group(1).equals(name))
                ret = m.group(2);
        return ret;
    }

    /** The value (Double, Boolean or String) of an attribute at (x, z) for an object (or null); null if there is none. */
    public Object getAttribute(String name, float x, float z, IAttributeObject object) {
        String v = valueOf(name);
        return v == null ? null : new Eval(x, z, object).value(v);
    }

    /** The value of a number attribute at (x, z), null if there is none. */
    public Double getFloatAttribute(String name, CELayer layer, float x, float z) {
        Object v = getAttribute(name, x, z, null);
        return v instanceof Double ? (Double) v : null;
    }

    public Boolean getBooleanAttribute(String name, CELayer layer, float x, float z) {
        Object v = getAttribute(name, x, z, null);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public String getStringAttribute(String name, CELayer layer, float x, float z) {
        Object v = getAttribute(name, x, z, null);
        return v instanceof String ? (String) v : null;
    }

    /** Evaluates attribute values of the code at one point for one object; any error gives null. */
    private final class Eval {
        private final float x, z;
        private final IAttributeObject object;
        private String s;
        private int pos, depth;

        Eval(float x, float z, IAttributeObject object) {
            this.x = x;
            this.z = z;
            this.object = object;
        }

        Object value(String code) {
            if (depth > 32)
                return null;
            String s0 = s;
            int p0 = pos;
            s = code;
            pos = 0;
            depth++;
            try {
                Object r = comparison();
                return peek() == 0 ? r : null;
            } catch (RuntimeException e) {
                return null;
            } finally {
                s = s0;
                pos = p0;
                depth--;
            }
        }

        private char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private boolean eat(char c) {
            if (peek() != c)
                return false;
            pos++;
            return true;
        }

        private double num(Object o) {
            if (o instanceof Double)
                return (Double) o;
            throw new IllegalArgumentException("not a number: " + o);
        }

        /** a < b, a <= b, a > b, a >= b, a == b, a != b: a Boolean. */
        private Object comparison() {
            Object a = sum();
            if (eat('<'))
                return eat('=') ? num(a) <= num(sum()) : num(a) < num(sum());
            if (eat('>'))
                return eat('=') ? num(a) >= num(sum()) : num(a) > num(sum());
            if (eat('=')) {
                if (!eat('='))
                    throw new IllegalArgumentException("expected ==");
                return Objects.equals(a, sum());
            }
            if (eat('!')) {
                if (!eat('='))
                    throw new IllegalArgumentException("expected !=");
                return !Objects.equals(a, sum());
            }
            return a;
        }

        private Object sum() {
            Object a = product();
            while (true) {
                if (eat('+')) {
                    Object b = product();
                    a = a instanceof String || b instanceof String ? String.valueOf(a) + b : (Object) (num(a) + num(b));
                } else if (eat('-'))
                    a = num(a) - num(product());
                else
                    return a;
            }
        }

        private Object product() {
            Object a = unary();
            while (true) {
                if (eat('*'))
                    a = num(a) * num(unary());
                else if (eat('/'))
                    a = num(a) / num(unary());
                else if (eat('%'))
                    a = num(a) % num(unary());
                else
                    return a;
            }
        }

        private Object unary() {
            if (eat('-'))
                return -num(unary());
            if (eat('+'))
                return num(unary());
            if (eat('(')) {
                Object r = comparison();
                if (!eat(')'))
                    throw new IllegalArgumentException("missing )");
                return r;
            }
            char c = peek();
            if (c == '"') {
                int end = s.indexOf('"', pos + 1);
                String r = s.substring(pos + 1, end);
                pos = end + 1;
                return r;
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == 'e'
                        || s.charAt(pos) == 'E' || ((s.charAt(pos) == '-' || s.charAt(pos) == '+') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E'))))
                    pos++;
                return Double.parseDouble(s.substring(start, pos));
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.'))
                pos++;
            String id = s.substring(start, pos);
            if (id.isEmpty())
                throw new IllegalArgumentException("unexpected " + c);
            if (eat('(')) {
                List<Object> args = new ArrayList<>();
                if (!eat(')')) {
                    do
                        args.add(sum());
                    while (eat(','));
                    if (!eat(')'))
                        throw new IllegalArgumentException("missing )");
                }
                return call(id, args);
            }
            if (id.equals("true") || id.equals("false"))
                return Boolean.valueOf(id);
            String v = valueOf(id);
            if (v != null)
                return value(v);
            if (id.equals("x"))
                return (double) x;
            if (id.equals("z"))
                return (double) z;
            throw new IllegalArgumentException("unknown " + id);
        }

        private Object call(String f, List<Object> a) {
            switch (f) {
            case "getFloatObjectAttr": {
                Object v = object == null || layer.getModel() == null ? null : layer.getModel().getAttributeMap().get(object, (String) a.get(0));
                return num(v instanceof Number ? (Object) ((Number) v).doubleValue() : null);
            }
            case "pow": return Math.pow(num(a.get(0)), num(a.get(1)));
            case "rint": return Math.rint(num(a.get(0)));
            case "sqrt": return Math.sqrt(num(a.get(0)));
            case "abs": return Math.abs(num(a.get(0)));
            case "floor": return Math.floor(num(a.get(0)));
            case "ceil": return Math.ceil(num(a.get(0)));
            case "min": return Math.min(num(a.get(0)), num(a.get(1)));
            case "max": return Math.max(num(a.get(0)), num(a.get(1)));
            case "exp": return Math.exp(num(a.get(0)));
            case "ln": return Math.log(num(a.get(0)));
            default: throw new IllegalArgumentException("unknown function " + f);
            }
        }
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
