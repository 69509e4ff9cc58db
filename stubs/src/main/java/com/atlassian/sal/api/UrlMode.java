// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api;

/**
 * This enum has three modes only; the SAL enum also has AUTO and RELATIVE_CANONICAL.
 */
public enum UrlMode {
    /** Full URL, e.g. http://localhost:8090/confluence. */
    ABSOLUTE,
    /** The configured public base URL. */
    CANONICAL,
    /** The context path only, e.g. /confluence. */
    RELATIVE
}
