// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class JobRunnerKey {
    private final String value;

    private JobRunnerKey(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public static JobRunnerKey of(String value) {
        return new JobRunnerKey(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && value.equals(((JobRunnerKey) o).value);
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
