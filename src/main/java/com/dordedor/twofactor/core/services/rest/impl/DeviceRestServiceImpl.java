/*
 * Implements the U2F device endpoints by running validators in order and then delegating to
 * U2fService for the profile returned by UserService. Calls that take a servlet response check the
 * XSRF token first and answer 404 with its first error message. Later validation failures answer
 * 400 with the errors as a JSON string, and U2F library exceptions become 503 or 400. Device lists
 * and login challenges are serialized with Gson into a string body.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FLoginDTO;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.U2fService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.rest.DeviceRestService;
import com.dordedor.twofactor.core.utils.AppIdUtils;
import com.dordedor.twofactor.core.validation.AppIdValidation;
import com.dordedor.twofactor.core.validation.LoggedTwoFactorValidation;
import com.dordedor.twofactor.core.validation.User2faEnabledValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.yubico.u2f.exceptions.U2fAuthenticationException;
import com.yubico.u2f.exceptions.U2fBadInputException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Named
@Slf4j
public class DeviceRestServiceImpl implements DeviceRestService {

    private final UserService userService;
    private final LoggedTwoFactorValidation loggedTwoFactorValidation;
    private final ConfigurationService configurationService;
    private final U2fService u2fService;
    private final LoginActionService loginActionService;
    private final AppIdValidation appIdValidation;
    private final User2faEnabledValidation user2faEnabledValidation;
    private final XsrfTokenValidator xsrfTokenValidator;

    @Inject
    public DeviceRestServiceImpl(UserService userService, LoggedTwoFactorValidation loggedTwoFactorValidation,
                                 ConfigurationService configurationService, U2fService u2fService,
                                 LoginActionService loginActionService, Validator<U2FLoginDTO> u2FDeviceValidator,
                                 AppIdValidation appIdValidation, User2faEnabledValidation user2faEnabledValidation,
                                 XsrfTokenValidator xsrfTokenValidator) {
        this.userService = userService;
        this.loggedTwoFactorValidation = loggedTwoFactorValidation;
        this.configurationService = configurationService;
        this.u2fService = u2fService;
        this.loginActionService = loginActionService;
        this.appIdValidation = appIdValidation;
        this.user2faEnabledValidation = user2faEnabledValidation;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    @Override
    public Response getCurrentUserU2FDevices(HttpServletRequest request) {
        // The request is not consulted; the list belongs to whichever profile UserService returns,
        // and a new Gson instance serializes it.
        UserProfile userProfile = userService.getUserProfile();
        return Response.ok(new Gson().toJson(u2fService.getUserU2FDevices(userProfile))).build();
    }

    @Override
    public Response deleteCurrentUserU2FDevice(HttpServletRequest request, HttpServletResponse response, String deviceId) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = loggedTwoFactorValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        UserProfile userProfile = userService.getUserProfile();
        // deviceId arrives as a string; a non-numeric value makes parseInt throw
        // NumberFormatException, which is not caught here, so the method exits before deleteDevice
        // is called.
        u2fService.deleteDevice(userProfile, Integer.parseInt(deviceId), request);

        // The reply carries the user's devices as read after deleteDevice, so the client gets the
        // current list without a second call.
        return Response.ok(new Gson().toJson(u2fService.getUserU2FDevices(userProfile))).build();
    }

    @Override
    public Response initU2fLogin(HttpServletRequest request) {
        // The U2F switch is checked before anything else, so while it is off every caller gets a
        // bare 400 whatever its app id.
        if (!configurationService.getAuthU2FEnable()) {
            return badRequest();
        }
        ValidationResult validationResult = appIdValidation.validate(AppIdUtils.getAppId(request));
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        UserProfile userProfile = userService.getUserProfile();

        // Any exception from initLogin, checked or unchecked, becomes a 503 with no body, and
        // nothing is logged here.
        try {
            return Response.ok(new Gson().toJson(u2fService.initLogin(userProfile, request))).build();
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }

    @Override
    public Response loginWithU2F(HttpServletRequest request, HttpServletResponse response, U2FLoginDTO u2FLoginDTO) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        UserProfile userProfile = userService.getUserProfile();

        validationResult = user2faEnabledValidation.validate();
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        try {
            u2fService.login(userProfile, request, response, u2FLoginDTO.getTokenResponse(), u2FLoginDTO.isRememberMe());
        } catch (U2fBadInputException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        } catch (U2fAuthenticationException e) {
            loginActionService.failLogin(userProfile, request);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return Response.ok().build();
    }

    @Override
    @Deprecated
    public Response initU2fDeviceRegistration(HttpServletRequest request) {
        return badRequest();
    }

    @Override
    @Deprecated
    public Response registerU2fDevice(HttpServletRequest request, HttpServletResponse response, U2FLoginDTO u2FLoginDTO) {
        return badRequest();
    }

    private Response getBadValidationResponse(ValidationResult validationResult) {
        try {
            return badRequest(mapper.writeValueAsString(validationResult.getErrors()));
        } catch (JsonProcessingException e) {
            log.error("Can't convert errors to JSON", e);
            return badRequest();
        }
    }
}
