package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.MobileLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Endpoints for TOTP login, reserve-code login, mobile login and 2FA resets. Every call runs in an
 * Active Objects transaction.
 */
@Transactional
public interface TOTPRestService extends RestService {

    /**
     * Resets 2FA for selected user.
     *
     * @param request     {@link HttpServletRequest}
     * @param usernameDTO {@link UsernameDTO}
     * @return Response status 200 if all is okay or Response 400 + error array
     */
    Response resetTwoFactorForUser(HttpServletRequest request, HttpServletResponse response, UsernameDTO usernameDTO);

    /**
     * Login using a TOTP code.
     *
     * @param request       {@link HttpServletRequest}
     * @param totpLoginDTO {@link TOTPLoginDTO}
     * @return Response 200 if login is okay or Response 400 + error array
     */
    Response login(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO);

    /**
     * This method and getTOTP take no request, so they cannot read the session or headers from
     * their arguments.
     */
    Response generateQRImage();

    Response disableTOTP(HttpServletRequest request, HttpServletResponse response);

    /**
     * Disabling needs only the request. Enabling also takes a TOTPLoginDTO, the same type that
     * carries the code for TOTP login.
     */
    Response enableTOTP(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO);

    Response getTOTP();

    /**
     * Validate user reserve code and going to log in
     */
    Response loginWithReserveCode(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO);

    /**
     * Validate user reserve code and going to log in
     */
    Response loginWithReserveCode(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO, boolean isReadOnlyMode);

    /**
     * Finish user registration used issued mobile authorization
     *
     * @param request  {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     */
    Response finishRegistration(HttpServletRequest request, HttpServletResponse response);

    /**
     * Used by mobile application to get information about passed credentials
     *
     * @param request  {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param mobileLoginDTO {@link MobileLoginDTO}
     */
    Response isAllowedMobile(HttpServletRequest request, HttpServletResponse response, MobileLoginDTO mobileLoginDTO);

    /**
     * Used by mobile application to get information about passed credentials
     *
     * @param request  {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param mobileLoginDTO {@link MobileLoginDTO}
     * @param isReadOnlyMode
     */
    Response isAllowedMobile(HttpServletRequest request, HttpServletResponse response, MobileLoginDTO mobileLoginDTO, boolean isReadOnlyMode);

    /**
     * answer on mobile check code
     *
     * @param request        request data
     * @param loginDataDto request data
     */
    Response validateTOTP(HttpServletRequest request, TOTPMobileLoginDTO loginDataDto);

    /**
     * Takes both the request and the response, like the login methods.
     */
    Response isRequired2fa(HttpServletRequest request, HttpServletResponse response);

    /**
     * Bulk form of resetTwoFactorForUser. It takes a BulkResetDTO instead of a single UsernameDTO.
     */
    Response bulkResetTwoFactor(HttpServletRequest request, HttpServletResponse response, BulkResetDTO bulkResetDTO);
}
