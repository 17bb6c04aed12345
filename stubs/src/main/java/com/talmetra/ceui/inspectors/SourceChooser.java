// Stands in for the host application's attribute source chooser; not part of the plug-in.
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.ast.FunctionInstance;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SourceChooser {
    /** An attr declaration with its annotation lines before it and its line end. */
    private static final Pattern ATTR = Pattern.compile("(?m)^(?:[ \\t]*@[^\\n]*\\n)*[ \\t]*attr[ \\t]+([A-Za-z_][A-Za-z0-9_.]*)[ \\t]*=[^\\n]*\\n?");

    private SourceChooser() {
    }

    /** The attributes declared in the function code of a layer, in code order; empty without function code. */
    public static List<Object> getAttributes(CELayer layer) {
        List<Object> result = new ArrayList<>();
        CEAttribute f = layer == null ? null : layer.getFunctionAttribute();
        if (f == null) return result;
        CGAFunctionEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(f.getFunctionFile());
        Matcher m = ATTR.matcher(env.getDocument().get());
        while (m.find()) result.add(new FunctionInstance(m.group(1), env, m.start(), m.end() - m.start()));
        return result;
    }
}
