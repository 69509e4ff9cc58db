/*
 * Second-factor credential kinds: one U2F device type and three TOTP key types.
 */
package com.dordedor.twofactor.core.model;

public enum AuthType {
    U2F_DEVICE, TOTP_SECURITY_KEY, TOTP_RESERVE_KEY, TOTP_ENABLE_SECURITY_KEY;
}
