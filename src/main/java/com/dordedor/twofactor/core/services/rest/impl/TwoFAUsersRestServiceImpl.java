/*
 * Returns the requested set of two-factor users as Gson JSON, but only to sessions that pass the
 * admin-permission check; others get 403.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;
import com.dordedor.twofactor.core.services.TwoFAUserService;
import com.dordedor.twofactor.core.services.rest.TwoFAUsersRestService;
import com.dordedor.twofactor.core.validation.AdminPermittedValidation;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Named
public class TwoFAUsersRestServiceImpl implements TwoFAUsersRestService {

  private final TwoFAUserService userService;
  private final AdminPermittedValidation adminPermittedValidation;

  @Inject
  public TwoFAUsersRestServiceImpl(TwoFAUserService userService, AdminPermittedValidation adminPermittedValidation) {

    this.userService = userService;
    this.adminPermittedValidation = adminPermittedValidation;
  }

  @Override
  public Response getUsers(HttpServletRequest request, HttpServletResponse response, TwoFAUsersRequestDTO requestDTO) {
    ValidationResult validationResult;

    validationResult = this.adminPermittedValidation.validate(request.getSession());
    if (validationResult.hasErrors()) {
      // Permission failures here answer 403 with the raw error list as the entity, unlike the
      // JSON-string 400 bodies used by the other REST services.
      return Response.status(Response.Status.FORBIDDEN).entity(validationResult.getErrors()).build();
    }

    // The request DTO goes unchanged to the user service, which does any filtering or paging; a
    // fresh Gson instance serializes the result.
    return Response.ok(new Gson().toJson(this.userService.getRequested2FAUsers(requestDTO))).build();
  }
}
