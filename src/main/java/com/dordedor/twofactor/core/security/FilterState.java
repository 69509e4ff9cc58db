/*
 * Outcome AuthFilterManager returns, telling the filter how to handle a request.
 */
package com.dordedor.twofactor.core.security;

public enum FilterState {
    PASS,
    BREAK,
    FORCE,
    UNKNOWN,
    LOGGED_IN,
    LOCKED,
    NOT_ALLOWED,
    SKIM_FAILED;
}
