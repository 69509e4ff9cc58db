// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class JobId {
    private final String value;

    private JobId(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public static JobId of(String value) {
        return new JobId(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && value.equals(((JobId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
