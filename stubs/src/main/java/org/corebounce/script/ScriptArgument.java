// Stands in for the host application's scripting annotations; not part of the plug-in.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names and describes a script method's argument; defaultValue lets a script omit it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
    /** Default values: NONE, the argument is required; NULL, it may be omitted and is then null. */
    enum Value { NONE, NULL }

    String name();

    String description() default "";

    Value defaultValue() default Value.NONE;
}
