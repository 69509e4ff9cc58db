/*
 * Lets the signed-in user download their 2FA recovery codes, writing them straight into the
 * servlet response. The user's Auth2FA record is looked up by the current profile's user key. The
 * download must then be permitted for that record, and the session must have completed
 * second-factor login. The outcome is reported to the caller only as a status code.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.exceptions.NoReserveCodesException;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.dordedor.twofactor.core.services.rest.RecoveryCodesRestService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Named
public class RecoveryCodesRestServiceImpl implements RecoveryCodesRestService {

    private final Auth2FAService auth2FAService;
    private final SecretKeyService secretKeyService;
    private final AuthLoginService authLoginService;
    private UserService userService;

    @Inject
    public RecoveryCodesRestServiceImpl(Auth2FAService auth2FAService, SecretKeyService secretKeyService, AuthLoginService authLoginService, UserService userService) {
        this.auth2FAService = auth2FAService;
        this.secretKeyService = secretKeyService;
        this.authLoginService = authLoginService;
        this.userService = userService;
    }
    
    @Override
    public Response getCodes(HttpServletRequest request, HttpServletResponse response) {
        // The record is fetched before any permission check because isAllowedToDownload needs it
        // as an argument.
        Auth2FA auth2FA = auth2FAService.getByUserKey(userService.getUserProfile().getUserKey());
        // Because of the short-circuit ||, isLogged2fa is consulted only when the download is
        // allowed; failing either check gives 401 with no body.
        if (!secretKeyService.isAllowedToDownload(request, auth2FA) || !authLoginService.isLogged2fa(request.getSession())) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // downloadCodes writes the file into the servlet response itself, so the returned
            // Response only supplies the status.
            secretKeyService.downloadCodes(auth2FA, response);
            return Response.ok().build();
        } catch (NoReserveCodesException e) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (IOException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }
}
