// Stands in for the host application's CGA function declaration; not part of the plug-in.
package com.esri.lang.cga.ast;

import com.talmetra.lang.cga.CGAFunctionEnvironment;

/** A declaration in function code, given by the text range [offset, offset+length) of its environment's document. */
public class FunctionInstance {
    public static class Signature {
        private final String name;

        public Signature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Signature signature;
    private final CGAFunctionEnvironment environment;
    private final int offset, length;

    public FunctionInstance(String name, CGAFunctionEnvironment environment, int offset, int length) {
        this.signature = new Signature(name);
        this.environment = environment;
        this.offset = offset;
        this.length = length;
    }

    public Signature getSignature() {
        return signature;
    }

    public CGAFunctionEnvironment getEnvironment() {
        return environment;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
