/*
 * Serves the WebAuthn security-key endpoints over REST: it issues registration options for a named
 * credential, completes a registration, starts and completes a login assertion, lists and deletes
 * the current user's credentials, and reports the licence state. Each request endpoint first
 * checks the XSRF token and fails with getNotFoundValidationResponse. Most then require the U2F
 * switch from ConfigurationService, and some also check the app id, the credential name, the
 * user's 2FA state or the two-factor session. The WebAuthn work goes to PublicKeyService, user
 * data and credentials to UserService, and the session login to LoginActionService. Caught
 * failures end in badRequest(), and login failures are also recorded through LoggerService as
 * PASS_2FA_FAILED.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.CredentialDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.CredentialName;
import com.dordedor.twofactor.core.model.AuthType;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoggerService;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.PublicKeyService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.rest.WebAuthnRestService;
import com.dordedor.twofactor.core.utils.AppIdUtils;
import com.dordedor.twofactor.core.validation.AppIdValidation;
import com.dordedor.twofactor.core.validation.LoggedTwoFactorValidation;
import com.dordedor.twofactor.core.validation.User2faEnabledValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds only the injected collaborators and no per-request state, so one instance can serve every
 * request.
 */
@Slf4j
@Named
@Component
public class WebAuthnRestServiceImpl implements WebAuthnRestService {

    /**
     * The endpoint methods log errors through this logger, while getBadValidationResponse uses the
     * Lombok-generated log field.
     */
    private static final Logger logger = LoggerFactory.getLogger(WebAuthnRestService.class);

    private PublicKeyService publicKeyService;

    private UserService userService;

    /**
     * Checks the CredentialName body of getPublicKey before any key material is created.
     */
    private Validator<CredentialName> validator;

    private LoggerService loggerService;

    private PluginInfoService pluginService;

    private LoginActionService loginActionService;
    private ConfigurationService configurationService;

    /**
     * Rejects requests whose XSRF token does not match, and is the first check in every endpoint
     * except isAllowed.
     */
    private final XsrfTokenValidator xsrfTokenValidator;
    /**
     * Checks the HTTP session, and only deleteUserCredential requires it before a credential may
     * be removed.
     */
    private final LoggedTwoFactorValidation loggedTwoFactorValidation;
    private final AppIdValidation appIdValidation;

    /**
     * Called with no arguments in finishLogin, so it works on the current user rather than on
     * request data.
     */
    private final User2faEnabledValidation user2faEnabledValidation;

    /**
     * All eleven collaborators come through constructor injection, and none is replaced after
     * construction.
     */
    @Inject
    public WebAuthnRestServiceImpl(PublicKeyService publicKeyService, UserService userService, Validator<CredentialName> validator,
                                   LoggerService loggerService, PluginInfoService pluginService, LoginActionService loginActionService,
                                   ConfigurationService configurationService, XsrfTokenValidator xsrfTokenValidator,
                                   LoggedTwoFactorValidation loggedTwoFactorValidation, AppIdValidation appIdValidation,
                                   User2faEnabledValidation user2faEnabledValidation) {
        this.publicKeyService = publicKeyService;
        this.userService = userService;
        this.validator = validator;
        this.loggerService = loggerService;
        this.pluginService = pluginService;
        this.loginActionService = loginActionService;
        this.configurationService = configurationService;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.loggedTwoFactorValidation = loggedTwoFactorValidation;
        this.appIdValidation = appIdValidation;
        this.user2faEnabledValidation = user2faEnabledValidation;
    }

    /**
     * The checks run in this order: XSRF token, U2F switch, app id and credential name, and each
     * failure returns at once. The app-id and name failures carry their errors as a JSON body,
     * while a disabled U2F switch gives a bare badRequest().
     */
    @Override
    public Response getPublicKey(HttpServletRequest request, HttpServletResponse response, CredentialName dto) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }
        if (!configurationService.getAuthU2FEnable()) {
            return badRequest();
        }
        // we need to be sure here that app id is present
        validationResult = appIdValidation.validate(AppIdUtils.getAppId(request));
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        validationResult = validator.validate(dto);
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        try {
            // PublicKeyService builds the options from the request and the validated name. If it
            // cannot produce JSON, the exception is logged and control falls through to
            // badRequest().
            return ok(publicKeyService.getPublicKey(request, dto.getName()));
        } catch (JsonProcessingException e) {
            logger.error("Error during convert to JSON", e);
        }
        return badRequest();
    }

    @Override
    public Response finishRegistration(HttpServletRequest request, HttpServletResponse httpServletResponse, String response) {
        // Callers without a mode flag are treated as not read-only.
        return finishRegistration(request, httpServletResponse, response, false);
    }

    /**
     * The response string is the client's raw registration JSON, which is handed unchanged to
     * PublicKeyService. Unlike getPublicKey, no app-id check runs here. The endpoint succeeds only
     * when finishRegistration returns true, and then it returns the message key. A false result,
     * unparsable JSON (IOException) and a rejected registration all end in badRequest().
     */
    @Override
    public Response finishRegistration(HttpServletRequest request, HttpServletResponse httpServletResponse, String response, boolean isReadOnlyMode) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, httpServletResponse);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }
        if (!configurationService.getAuthU2FEnable()) {
            return badRequest();
        }
        try {
            if (publicKeyService.finishRegistration(request, response, isReadOnlyMode)) {
                return ok("webauth.register.credential.added");
            }
        } catch (IOException e) {
            logger.error("Error parse response JSON during registration", e);
        } catch (RegistrationFailedException e) {
            logger.error("Wrong arguments during registration", e);
        }
        return badRequest();
    }

    @Override
    public Response initLogin(HttpServletRequest request, HttpServletResponse response) {
        return initLogin(request, response, false);
    }

    /**
     * Here the app id is checked before the U2F switch. The username comes from the current user
     * profile rather than from the request.
     */
    @Override
    public Response initLogin(HttpServletRequest request, HttpServletResponse response, boolean isReadOnlyMode) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }
        // we need to be sure here that app id is present
        validationResult = appIdValidation.validate(AppIdUtils.getAppId(request));
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        String username = userService.getUserProfile().getUsername();
        if (!configurationService.getAuthU2FEnable()) {
            return badRequest();
        }
        // Assertion options are issued only to users who already have a registered device. A user
        // without one gets badRequest() and no PASS_2FA_FAILED entry.
        if (userService.isUserHasDevice(username)) {
            try {
                return ok(publicKeyService.initAssertion(request, username));
            } catch (JsonProcessingException e) {
                logger.error("Error during convert AssertionRequest to JSON", e);
                // A serialization failure still counts as a failed second factor and is logged
                // under the known username.
                loggerService.addLog(LogActionType.PASS_2FA_FAILED, request, username);
            }
        }
        return badRequest();
    }

    @Override
    public Response finishLogin(HttpServletRequest request, HttpServletResponse response, String responseJson, boolean remember) {
        return finishLogin(request, response, responseJson, remember, false);
    }

    /**
     * The steps are: XSRF token, U2F switch, user 2FA validation, then verification of the
     * client's assertion JSON.
     */
    @Override
    public Response finishLogin(HttpServletRequest request, HttpServletResponse response, String responseJson, boolean remember, boolean isReadOnlyMode) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }
        if (!configurationService.getAuthU2FEnable()) {
            return badRequest();
        }
        validationResult = user2faEnabledValidation.validate();
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        try {
            AssertionResult assertionResult = publicKeyService.finishAssertion(request, responseJson);
            // The session is logged in only after the assertion reports success, with
            // AuthType.U2F_DEVICE and the caller's remember flag. An unsuccessful result returns
            // badRequest() without a log entry.
            if (assertionResult.isSuccess()) {
                UserProfile userProfile = userService.getUserProfile();
                loginActionService.login(userProfile, request, response, AuthType.U2F_DEVICE, remember);
                return ok();
            }
        } catch (IOException e) {
            logger.error("Error parse response JSON during login", e);
            // At this point the username is not looked up, so failed attempts in every catch
            // branch are recorded as "UNKNOWN".
            loggerService.addLog(LogActionType.PASS_2FA_FAILED, request, "UNKNOWN");
        } catch (AssertionFailedException e) {
            logger.error("Wrong arguments during login", e);
            loggerService.addLog(LogActionType.PASS_2FA_FAILED, request, "UNKNOWN");
        } catch (NullPointerException e) {
            logger.error(e.getMessage(), e);
            loggerService.addLog(LogActionType.PASS_2FA_FAILED, request, "UNKNOWN");
        }
        return badRequest();
    }

    /**
     * Only the XSRF check applies, so credentials can be listed even when U2F is switched off.
     */
    @Override
    public Response geUserCredentials(HttpServletRequest request, HttpServletResponse response) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        List<CredentialDTO> credentialDTOS = userService.geUserCredentialsDTO();
        // A null list gives badRequest(), while an empty list is serialized by Jackson as "[]" and
        // returned as a success.
        if (Objects.nonNull(credentialDTOS)) {
            try {
                return ok(mapper.writeValueAsString(credentialDTOS));
            } catch (JsonProcessingException e) {
                logger.error("Error parse response JSON during get user credentials", e);
            } catch (NullPointerException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return badRequest();
    }

    @Override
    public Response deleteUserCredential(HttpServletRequest request, HttpServletResponse response, String id) {
        return deleteUserCredential(request, response, id, false);
    }

    @Override
    public Response deleteUserCredential(HttpServletRequest request, HttpServletResponse response, String id, boolean isReadOnlyMode) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }
        // Deletion requires a session that passes the two-factor validation, so a valid XSRF token
        // alone is not enough.
        validationResult = loggedTwoFactorValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        try {
            // A false result means no credential with this id was found for the request, and it is
            // logged with the id.
            if (userService.deleteCredential(request, id, isReadOnlyMode)) {
                return ok();
            } else {
                logger.error("Error during delete credential, user with credential id #" + id + " not found");
            }
        } catch (NullPointerException e) {
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Server error", e);
        }
        return badRequest();
    }

    @Override
    public Response isAllowed() {
        if (!pluginService.isPluginLicensed()) {
            return badRequest();
        }
        return ok();
    }

    /**
     * Turns the validation errors into a JSON body for badRequest(). If that serialization itself
     * fails, it returns a bare badRequest(), so a response is always produced.
     */
    private Response getBadValidationResponse(ValidationResult validationResult) {
        try {
            return badRequest(mapper.writeValueAsString(validationResult.getErrors()));
        } catch (JsonProcessingException e) {
            log.error("Can't convert errors to JSON", e);
        }

        return badRequest();
    }
}
