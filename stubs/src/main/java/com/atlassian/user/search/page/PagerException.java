// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search.page;

public class PagerException extends Exception {
    public PagerException(String message) {
        super(message);
    }
}
