/*
 * Provides REST lookups of users and groups for privileged sessions, plus a logout endpoint. The
 * lookups first run the XSRF check, answering failure with the not-found style response, then a
 * permission check whose errors become a JSON 400 body. Matching results from UserActionService
 * are serialized with Gson. Logout performs no checks and delegates directly.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.GroupDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.UserActionService;
import com.dordedor.twofactor.core.services.rest.UserManagerRestService;
import com.dordedor.twofactor.core.validation.AdminPermittedValidation;
import com.dordedor.twofactor.core.validation.TrustedUserValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Named
@Component
public class UserManagerRestServiceImpl implements UserManagerRestService {

  private final AdminPermittedValidation adminPermittedValidation;
  private final UserActionService userActionService;
  private final XsrfTokenValidator xsrfTokenValidator;
  private final TrustedUserValidation trustedUserValidation;
  private final ConfigurationService configurationService;

  @Inject
  public UserManagerRestServiceImpl(AdminPermittedValidation adminPermittedValidation,
                                    UserActionService userActionService,
                                    XsrfTokenValidator xsrfTokenValidator,
                                    TrustedUserValidation trustedUserValidation,
                                    ConfigurationService configurationService) {
    this.adminPermittedValidation = adminPermittedValidation;
    this.userActionService = userActionService;
    this.xsrfTokenValidator = xsrfTokenValidator;
    this.trustedUserValidation = trustedUserValidation;
    this.configurationService = configurationService;
  }

  /**
   * User search is gated only by trusted-user status, whatever the bulk-trusted configuration
   * says.
   */
  @Override
  public Response findUsers(HttpServletRequest request, HttpServletResponse response, UsernameDTO usernameDTO) {
    ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    validationResult = this.trustedUserValidation.validate(request.getSession());
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }

    // The username from the DTO is used as the search term as given; how partial matches are found
    // is left to UserActionService.
    return ok(new Gson().toJson(this.userActionService.findUsers(usernameDTO.getUsername())));
  }

  @Override
  public Response findGroups(HttpServletRequest request, HttpServletResponse response, GroupDTO groupDTO) {
    ValidationResult validationResult = this.xsrfTokenValidator.validate(request, response);
    if (validationResult.hasErrors()) {
      return getNotFoundValidationResponse(validationResult);
    }

    // Group search follows the same rule as bulk reset: trusted users when trusted bulk is
    // enabled, admin permission otherwise.
    if (this.configurationService.getAuthTrustedBulkEnable()) {
      validationResult = this.trustedUserValidation.validate(request.getSession());
    } else {
      validationResult = this.adminPermittedValidation.validate(request.getSession());
    }
    if (validationResult.hasErrors()) {
      return getBadValidationResponse(validationResult);
    }
    return ok(new Gson().toJson(this.userActionService.findGroups(groupDTO.getName())));
  }

  /**
   * No XSRF or permission check runs here; the request and response go straight to
   * userActionService.logout, and OK is returned.
   */
  @Override
  public Response logout(HttpServletRequest request, HttpServletResponse response) {
    this.userActionService.logout(request, response);
    return ok();
  }

  /**
   * Produces a 400 whose body is the validation errors as a Jackson JSON string; if serialization
   * fails, it logs the exception and returns an empty 400.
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
