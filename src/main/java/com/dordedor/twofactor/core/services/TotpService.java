/*
 * User-level TOTP operations. create, enable with a first number, and finishRegistration set up an
 * Auth2FA record. login checks a number or a reserve code. revoke, reset and bulkReset act on one
 * user, on a key, or on a BulkResetDTO batch.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.exceptions.QRCodeOnlyAuthorizedException;
import com.atlassian.sal.api.user.UserProfile;
import com.google.zxing.WriterException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TotpService {
    void login(UserProfile userProfile, HttpServletRequest request, HttpServletResponse response, boolean rememberMe, int authNumber);

    void loginReserveCode(UserProfile userProfile, HttpServletRequest request, HttpServletResponse response, String reserveCode);

    /**
     * Can refuse with QRCodeOnlyAuthorizedException, as well as with I/O or QR encoding errors.
     */
    String getQRImageUrl(UserProfile userProfile) throws IOException, WriterException, QRCodeOnlyAuthorizedException;

    void revoke(UserProfile userProfile, HttpServletRequest request);

    void enable(Auth2FA auth2FA, int authNumber);

    /**
     * enable takes either an Auth2FA or a UserProfile, together with the number to check.
     */
    void enable(UserProfile userProfile, int authNumber);

    Auth2FA create(UserProfile userProfile);

    Auth2FA getByUser(UserProfile userProfile);

    void finishRegistration(UserProfile userProfile);

    void reset(UserProfile userProfile, HttpServletRequest request);

    void reset(String key, HttpServletRequest request);

    void bulkReset(BulkResetDTO bulkReset, HttpServletRequest request);
}
