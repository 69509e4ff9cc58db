// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {
    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && value.equals(((UserKey) o).value);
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
