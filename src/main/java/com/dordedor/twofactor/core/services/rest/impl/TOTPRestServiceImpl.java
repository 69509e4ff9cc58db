/*
 * Serves the REST endpoints for time-based one-time-password second-factor auth: reset and bulk
 * reset by privileged users, code and reserve-code login, QR image and setup data, enabling,
 * disabling, finishing registration, and mobile checks. Most mutating handlers run the XSRF check
 * first, answering its failure with the not-found style response. Later checks return the
 * validator errors as a JSON bad request. Rejected codes are recorded through
 * loginActionService.failLogin before the error is returned, so lockout counting happens in that
 * service. Once the checks pass, the work is handed to TotpService, LoginActionService or
 * AuthLoginService, and most handlers answer with a bare OK.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.MobileLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPRepresentation;
import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.model.AuthType;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.exceptions.ForceException;
import com.dordedor.twofactor.core.model.exceptions.LockedException;
import com.dordedor.twofactor.core.model.exceptions.QRCodeOnlyAuthorizedException;
import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.ServiceDeskService;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.FailLogin2FAService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.dordedor.twofactor.core.services.entities.impl.SecretKeyServiceImpl;
import com.dordedor.twofactor.core.services.rest.TOTPRestService;
import com.dordedor.twofactor.core.services.servlets.MobileService;
import com.dordedor.twofactor.core.validation.AdminPermittedValidation;
import com.dordedor.twofactor.core.validation.DisableTotpValidation;
import com.dordedor.twofactor.core.validation.LoggedTwoFactorValidation;
import com.dordedor.twofactor.core.validation.MobileSecretKeyValidation;
import com.dordedor.twofactor.core.validation.ReserveCodeValidation;
import com.dordedor.twofactor.core.validation.SecretKeyValidation;
import com.dordedor.twofactor.core.validation.TrustedUserValidation;
import com.dordedor.twofactor.core.validation.User2faEnabledValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no mutable state of its own; every field is an injected collaborator, so one instance can
 * be shared across concurrent requests as long as those collaborators allow it.
 */
@Slf4j
@Named
public class TOTPRestServiceImpl implements TOTPRestService {

  private final AdminPermittedValidation adminPermittedValidation;
  private final Validator<UsernameDTO> usernameValidator;
  private final TotpService totpService;
  private final AuthLoginService authLoginService;
  private final UserService userService;
  private final LoginActionService loginActionService;
  private final PluginInfoService pluginInfoService;
  private final SecretKeyValidation secretKeyValidation;
  private final LoggedTwoFactorValidation loggedTwoFactorValidation;
  private final DoForwardConverter<Auth2FA, TOTPRepresentation> totpDTOConverter;
  private final ReserveCodeValidation reserveCodeValidation;
  private final Auth2FAService auth2FAService;
  private final User2faEnabledValidation user2faEnabledValidation;
  private final Validator<TOTPMobileLoginDTO> totpMobileLoginDTOValidator;
  private final FailLogin2FAService failLogin2FAService;
  private final MobileService mobileService;
  private final XsrfTokenValidator xsrfTokenValidator;
  private final DisableTotpValidation disableTotpValidation;
  private final ServiceDeskService serviceDeskService;
  private final Validator<BulkResetDTO> bulkResetDTOValidator;
  private final TrustedUserValidation trustedUserValidation;
  private final ConfigurationService configurationService;
  private final SecretKeyService secretKeyService;

  /**
   * The mobile validator arrives as the concrete MobileSecretKeyValidation but is stored as a
   * Validator<TOTPMobileLoginDTO>, so validateTOTP depends only on the generic validate contract.
   */
  @Inject
  public TOTPRestServiceImpl(
      AdminPermittedValidation adminPermittedValidation,
      Validator<UsernameDTO> usernameValidator,
      TotpService totpService,
      AuthLoginService authLoginService,
      UserService userService,
      LoginActionService loginActionService,
      PluginInfoService pluginInfoService,
      SecretKeyValidation secretKeyValidation,
      LoggedTwoFactorValidation loggedTwoFactorValidation,
      DoForwardConverter<Auth2FA, TOTPRepresentation> totpDTOConverter,
      ReserveCodeValidation reserveCodeValidation,
      Auth2FAService auth2FAService,
      User2faEnabledValidation user2faEnabledValidation,
      MobileSecretKeyValidation totpMobileLoginDTOValidator,
      FailLogin2FAService failLogin2FAService,
      MobileService mobileService,
      XsrfTokenValidator xsrfTokenValidator,
      DisableTotpValidation disableTotpValidation,
      ServiceDeskService serviceDeskService,
      Validator<BulkResetDTO> bulkResetDTOValidator,
      TrustedUserValidation trustedUserValidation,
      ConfigurationService configurationService,
      SecretKeyService secretKeyService
  ) {
    this.adminPermittedValidation = adminPermittedValidation;
    this.usernameValidator = usernameValidator;
    this.totpService = totpService;
    this.authLoginService = authLoginService;
    this.userService = userService;
    this.loginActionService = loginActionService;
    this.pluginInfoService = pluginInfoService;
    this.secretKeyValidation = secretKeyValidation;
    this.loggedTwoFactorValidation = loggedTwoFactorValidation;
    this.totpDTOConverter = totpDTOConverter;
    this.reserveCodeValidation = reserveCodeValidation;
    this.auth2FAService = auth2FAService;
    this.user2faEnabledValidation = user2faEnabledValidation;
    this.totpMobileLoginDTOValidator = totpMobileLoginDTOValidator;
    this.failLogin2FAService = failLogin2FAService;
    this.mobileService = mobileService;
    this.xsrfTokenValidator = xsrfTokenValidator;
    this.disableTotpValidation = disableTotpValidation;
    this.serviceDeskService = serviceDeskService;
    this.bulkResetDTOValidator = bulkResetDTOValidator;
    this.trustedUserValidation = trustedUserValidation;
    this.configurationService = configurationService;
    this.secretKeyService = secretKeyService;
  }

  /**
   * Checks run in a fixed order: XSRF token, then trusted-user status of the session, then the
   * username payload; reset is only reached when all three report no errors.
   */
  @Override
  public Response resetTwoFactorForUser(HttpServletRequest request, HttpServletResponse response, UsernameDTO usernameDTO) {
    ValidationResult validationResult = xsrfTokenValidator.validate(request, response);

    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    validationResult = this.trustedUserValidation.validate(request.getSession());
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    validationResult = this.usernameValidator.validate(usernameDTO);
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    this.totpService.reset(usernameDTO.getUsername(), request);
    return ok();
  }

  @Override
  public Response login(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO) {
    ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    // A session already marked as second-factor logged in gets OK without any code being checked
    // or consumed.
    if (this.authLoginService.isLogged(request.getSession())) {
      return ok();
    }
    UserProfile userProfile = this.userService.getUserProfile();

    // Without a valid plugin license, the user is logged in directly with
    // AuthType.TOTP_SECURITY_KEY and no code is read from the DTO.
    if (!this.pluginInfoService.isPluginLicensed()) {
      this.loginActionService.login(userProfile, request, response, AuthType.TOTP_SECURITY_KEY, false);
      return ok();
    }

    validationResult = this.user2faEnabledValidation.validate();
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    validationResult = this.secretKeyValidation.validate(totpLoginDTO);

    // A rejected code is recorded as a failed attempt before answering, which is what feeds any
    // lock checks done elsewhere.
    if (validationResult.hasErrors()) {
      this.loginActionService.failLogin(userProfile, request);
      return getBadValidationResponse(validationResult);
    }
    // Integer.parseInt throws NumberFormatException on non-digit text, so secretKeyValidation must
    // have rejected such codes already; leading zeros are dropped, for example "012345" becomes
    // 12345.
    this.totpService.login(userProfile, request, response,
        totpLoginDTO.isRememberMe(), Integer.parseInt(totpLoginDTO.getCode()));

    return ok();
  }

  @Override
  public Response generateQRImage() {
    UserProfile userProfile = this.userService.getUserProfile();
    try {
      return ok(this.totpService.getQRImageUrl(userProfile));
    } catch (IOException | WriterException e) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    } catch (QRCodeOnlyAuthorizedException e) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
  }

  @Override
  public Response disableTOTP(HttpServletRequest request, HttpServletResponse response) {
    ValidationResult validationResult;
    validationResult = this.xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    // The order is XSRF, the disable-allowed check, the session's two-factor check, and then the
    // logged-in test, which alone answers 401 rather than 400.
    validationResult = disableTotpValidation.validate();
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    validationResult = this.loggedTwoFactorValidation.validate(request.getSession());
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    if (!this.authLoginService.isLogged(request.getSession())) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // The secret is revoked before the session's second-factor login is cleared, so the session
    // does not stay marked as second-factor logged in for a user who no longer has TOTP.
    this.totpService.revoke(this.userService.getUserProfile(), request);
    this.authLoginService.logout2fa(request.getSession());

    return ok();
  }

  @Override
  public Response enableTOTP(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO) {
    ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    UserProfile userProfile = this.userService.getUserProfile();
    // The code is validated before the record is loaded, but the result is only acted on after the
    // already-enabled check.
    validationResult = this.secretKeyValidation.validate(totpLoginDTO);

    Auth2FA auth2FA = this.totpService.getByUser(userProfile);
    // A record that is both confirmed and active is refused with a plain 400, and no failed
    // attempt is recorded, because no code was judged.
    if (auth2FA.getConfirmed() && auth2FA.getActive()) {
      return badRequest();
    }
    if (validationResult.hasErrors()) {
      this.loginActionService.failLogin(userProfile, request);
      return getBadValidationResponse(validationResult);
    }

    this.totpService.enable(userProfile, Integer.parseInt(totpLoginDTO.getCode()));
    // After enabling, the same request logs the user in with TOTP_ENABLE_SECURITY_KEY, so a
    // successful setup also completes the second factor.
    this.loginActionService.login(userProfile, request, response, AuthType.TOTP_ENABLE_SECURITY_KEY, false);

    return ok();
  }

  @Override
  public Response getTOTP() {
    UserProfile userProfile = this.userService.getUserProfile();
    Auth2FA auth2FA = this.totpService.getByUser(userProfile);
    // Setup data is served only while the record is not both active and confirmed, so a finished
    // enrolment's details are not sent back out.
    if (auth2FA.getActive() && auth2FA.getConfirmed()) {
      return badRequest();
    }

    TOTPRepresentation totpRepresentation = this.totpDTOConverter.doForward(auth2FA);
    return Response.ok(new Gson().toJson(totpRepresentation)).build();
  }

  @Override
  public Response loginWithReserveCode(HttpServletRequest request, HttpServletResponse response, TOTPLoginDTO totpLoginDTO) {
    // The one-argument form runs the reserve-code path with read-only mode off.
    return loginWithReserveCode(request, response, totpLoginDTO, false);
  }

  @Override
  public Response loginWithReserveCode(HttpServletRequest request, HttpServletResponse response,
                                       TOTPLoginDTO totpLoginDTO, boolean isReadOnlyMode) {
    ValidationResult validationResult = this.xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    UserProfile userProfile = this.userService.getUserProfile();
    validationResult = this.user2faEnabledValidation.validate();
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    // The read-only flag is passed only to the reserve-code validator; the login call itself does
    // not receive it.
    validationResult = this.reserveCodeValidation.validate(totpLoginDTO, isReadOnlyMode);
    if (validationResult.hasErrors()) {
      this.loginActionService.failLogin(userProfile, request);
      return getBadValidationResponse(validationResult);
    }
    // The reserve code is passed on as the raw string, unlike the numeric TOTP code in login.
    this.totpService.loginReserveCode(userProfile, request, response, totpLoginDTO.getCode());

    return ok();
  }

  @Override
  public Response finishRegistration(HttpServletRequest request, HttpServletResponse response) {
    ValidationResult validationResult = this.xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    UserProfile userProfile = this.userService.getUserProfile();
    // The record is read before finishRegistration runs, so the download check in the else branch
    // sees its state before any change.
    Auth2FA auth2FA = this.totpService.getByUser(userProfile);
    if (this.auth2FAService.isUserAllowedToFinishRegistration(userProfile)) {
      this.totpService.finishRegistration(userProfile);
      // Stores the current epoch milliseconds in the session under DOWNLOAD_CODES_PREFIX plus the
      // user key string, keyed per user so several users' markers do not collide.
      request.getSession().setAttribute(SecretKeyServiceImpl.DOWNLOAD_CODES_PREFIX + userProfile.getUserKey().getStringValue(), System.currentTimeMillis());
      return ok();
    } else if (secretKeyService.isAllowedToDownload(request, auth2FA)) {
      return ok();
    }
    return badRequest();
  }

  @Override
  public Response isAllowedMobile(HttpServletRequest request, HttpServletResponse response, MobileLoginDTO mobileLoginDTO) {
    // Delegates with read-only mode off.
    return isAllowedMobile(request, response, mobileLoginDTO, false);
  }

  @Override
  public Response isAllowedMobile(HttpServletRequest request, HttpServletResponse response,
                                  MobileLoginDTO mobileLoginDTO, boolean isReadOnlyMode) {
    try {
      // The mapping is inverted: OK is returned when authLoginService.isAllowedMobile gives false,
      // and 400 when it gives true.
      return !this.authLoginService.isAllowedMobile(request, mobileLoginDTO.getUsername(), isReadOnlyMode) ? ok() : badRequest();
    } catch (LockedException e) {
      return badRequest(this.mobileService.doGetLockedError());
    } catch (ForceException e) {
      return badRequest(this.mobileService.doGetForcedError());
    }
  }

  @Override
  public Response validateTOTP(HttpServletRequest request, TOTPMobileLoginDTO totpMobileLoginDTO) {
    // The user is resolved from the DTO's username, not from the current session, since a mobile
    // client may not have one.
    UserProfile userProfile = this.userService.getUserProfile(totpMobileLoginDTO.getUsername());
    // The lock check comes first, so a locked user gets the locked error even with a correct code,
    // and no new failure is counted.
    if (this.failLogin2FAService.isLocked(userProfile.getUserKey().getStringValue(), request)) {
      return badRequest(this.mobileService.doGetLockedError());
    }

    ValidationResult validationResult = this.user2faEnabledValidation.validate(totpMobileLoginDTO.getUsername());
    if (validationResult.hasErrors()) {
      // Only the first validation error's message is put into the mobile error body; any further
      // errors are dropped.
      return badRequest(this.mobileService.doGetWrongCodeError(validationResult.getErrors().get(0).getErrorCodeMessage()));
    }
    validationResult = this.totpMobileLoginDTOValidator.validate(totpMobileLoginDTO);
    if (validationResult.hasErrors()) {
      // Only a wrong code counts as a failed attempt; a user without 2FA enabled is rejected above
      // without one.
      this.loginActionService.failLogin(userProfile, request);
      return badRequest(this.mobileService.doGetWrongCodeError(validationResult.getErrors().get(0).getErrorCodeMessage()));
    }

    return ok();
  }

  @Override
  public Response isRequired2fa(HttpServletRequest request, HttpServletResponse response) {
    // OK means two-factor auth is required for this Service Desk request, and 400 means it is not.
    return this.serviceDeskService.isRequired2fa(request, response) ? ok() : badRequest();
  }

  @Override
  public Response bulkResetTwoFactor(HttpServletRequest request, HttpServletResponse response, BulkResetDTO bulkResetDTO) {
    ValidationResult validationResult = this.xsrfTokenValidator.validate(request, response);

    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    // The configuration flag picks the permission rule: with trusted bulk enabled, trusted users
    // may bulk-reset; otherwise, admin permission is required.
    if (this.configurationService.getAuthTrustedBulkEnable()) {
      validationResult = this.trustedUserValidation.validate(request.getSession());
    } else {
      validationResult = this.adminPermittedValidation.validate(request.getSession());
    }
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    validationResult = this.bulkResetDTOValidator.validate(bulkResetDTO);
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }
    this.totpService.bulkReset(bulkResetDTO, request);
    return ok();
  }

  /**
   * Serializes the error list to JSON as the 400 body; if Jackson cannot serialize it, the failure
   * is logged and an empty 400 is returned instead.
   */
  private Response getBadValidationResponse(ValidationResult validationResult) {
    try {
      return badRequest(mapper.writeValueAsString(validationResult.getErrors()));
    } catch (JsonProcessingException e) {
      log.error("Can't convert errors to JSON", e);
      return badRequest();
    }
  }
}
