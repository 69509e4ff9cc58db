// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
