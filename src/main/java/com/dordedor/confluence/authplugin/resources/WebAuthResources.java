/*
 * Provides the REST endpoints for WebAuthn credentials: two-step registration, two-step assertion
 * login, listing credentials and deleting one. Registration starts with a credential name and
 * finishes with the raw JSON response string. Login starts with no body and finishes with a U2F
 * login DTO, from which this class unpacks the token response and the remember-me flag. Every
 * endpoint requires a security token and delegates to the WebAuthn service.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.CredentialName;
import com.dordedor.twofactor.core.dtolayer.dtos.U2FLoginDTO;
import com.dordedor.twofactor.core.services.rest.WebAuthnRestService;
import com.atlassian.xwork.RequireSecurityToken;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.NonNull;

@Named
@Path("/webauth_resources")
public class WebAuthResources {

    private final WebAuthnRestService restService;

    @Inject
    public WebAuthResources(WebAuthnRestService restService) {
        this.restService = restService;
    }

    /**
     * The init step passes the credential name from the JSON body to the service's getPublicKey.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/init_registration")
    public final Response initRegistration(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            CredentialName credentialName) {

        return restService.getPublicKey(request, response, credentialName);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/finish_registration")
    public final Response finishRegistration(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @NonNull String responseJson) {

        return restService.finishRegistration(request, response, responseJson);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/init_assertion")
    public final Response initAssertion(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        return restService.initLogin(request, response);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/finish_login")
    public final Response finishLogin(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @NonNull U2FLoginDTO finishLoginDTO) {

        return restService.finishLogin(request, response, finishLoginDTO.getTokenResponse(),
                finishLoginDTO.isRememberMe());
    }

    /**
     * A GET returning whatever credentials the service finds for this request.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/user_credentials")
    public final Response geUserCredentials(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        return restService.geUserCredentials(request, response);
    }

    /**
     * Deletion is a POST with the id in the deviceId query parameter. A missing parameter reaches
     * the service as null.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/delete_credential")
    public final Response deleteUserCredential(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @QueryParam("deviceId") String id) {

        return restService.deleteUserCredential(request, response, id);
    }
}
