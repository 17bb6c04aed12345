// Stands in for the host application's adaptable-field annotation; not part of the plug-in.
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field, or a getter/setter pair matched by name, as an editable setting. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface AdaptableField {
    String name();

    String tooltip() default "";

    /** Sorts the members for display. */
    String prefix() default "";

    double min() default Double.NEGATIVE_INFINITY;

    double max() default Double.POSITIVE_INFINITY;

    /** Fraction digits shown; -1 means unspecified. */
    int digits() default -1;

    Flags.Flag[] flags() default {};
}
