// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package net.java.ao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Accessor {
    /** Column name. */
    String value();
}
