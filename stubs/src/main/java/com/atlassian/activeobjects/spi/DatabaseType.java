// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.activeobjects.spi;

/** ORACLE is the constant the plug-in checks; H2 is the stand-in host's database. */
public enum DatabaseType {
    /**
     * This enum has two constants only; the Active Objects enum also lists other databases.
     */
    ORACLE,
    H2
}
