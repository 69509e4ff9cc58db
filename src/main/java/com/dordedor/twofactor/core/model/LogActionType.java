/*
 * Kinds of loggable 2FA actions, from passes and failures to admin resets.
 */
package com.dordedor.twofactor.core.model;

public enum LogActionType {
    PASS_2FA_SUCCESS,
    PASS_2FA_FAILED,
    ADD,
    REVOKE,
    U2FADD,
    U2FDELETE,
    PASS_2FA_REMEMBER,
    RESET_BY_ADMIN;
}
