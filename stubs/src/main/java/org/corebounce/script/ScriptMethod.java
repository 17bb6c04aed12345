// Stands in for the host application's scripting annotations; not part of the plug-in.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Exposes a method to Python scripts under name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
    String name();

    String description() default "";

    String returnDescription() default "";

    /** Non-empty when the method is deprecated: the reason. */
    String deprecated() default "";

    boolean isThreadSave() default false;
}
