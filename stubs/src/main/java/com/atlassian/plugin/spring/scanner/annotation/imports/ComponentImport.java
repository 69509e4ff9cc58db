// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
    /** Name of the imported host service; empty means by type. */
    String value() default "";
}
