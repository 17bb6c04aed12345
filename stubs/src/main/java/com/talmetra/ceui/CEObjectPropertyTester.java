// Stands in for the host application's object property testers; not part of the plug-in.
package com.talmetra.ceui;

import com.esri.prt.clients.ce.IDerivable;

import org.eclipse.core.expressions.PropertyTester;

/** Property testers for menu enablement: whether an object, or its derivable source, has a class. */
public final class CEObjectPropertyTester {
    private CEObjectPropertyTester() {
    }

    public static class InstanceTest extends PropertyTester {
        private final Class<?> type;

        public InstanceTest(Class<?> type) {
            this.type = type;
        }

        protected Object subject(Object receiver) {
            return receiver;
        }

        @Override
        public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
            boolean is = type.isInstance(subject(receiver));
            return expectedValue instanceof Boolean b ? is == b : is;
        }
    }

    public static class SourceInstanceTest extends InstanceTest {
        public SourceInstanceTest(Class<?> type) {
            super(type);
        }

        @Override
        protected Object subject(Object receiver) {
            return receiver instanceof IDerivable d ? d.getDerivableSource() : receiver;
        }
    }
}
