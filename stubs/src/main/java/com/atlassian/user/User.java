// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user;

public interface User {
    String getName();

    String getEmail();
}
