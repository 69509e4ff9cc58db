/*
 * Groups admin and session endpoints: resetting configuration to defaults, logging out, searching
 * users and groups, and saving admin configuration. Configuration calls go to the config service
 * and the remaining calls go to the user manager service. Each receives the servlet request and
 * response. Only the save endpoint does work here, turning the raw JSON body into a config DTO
 * before delegating.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.GroupDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.services.rest.ConfigRestService;
import com.dordedor.twofactor.core.services.rest.UserManagerRestService;
import com.atlassian.xwork.RequireSecurityToken;
import com.fasterxml.jackson.core.JsonProcessingException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/tfaservices")
public class TFAResources {

    private ConfigRestService configRestService;

    private UserManagerRestService userManagerRestService;

    @Inject
    public TFAResources(final ConfigRestService configRestService, final UserManagerRestService userManagerRestService) {
        this.configRestService = configRestService;
        this.userManagerRestService = userManagerRestService;
    }

    /**
     * A token-protected POST with no body. The config service performs the reset.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/reset")
    public final Response resetData(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        return configRestService.resetToDefault(request, response);
    }

    /**
     * Logout is a GET with no security token requirement, unlike every other endpoint in this
     * class.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/logout")
    public final Response logout(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        return userManagerRestService.logout(request, response);
    }

    /**
     * A POST, so the search query travels in a JSON body deserialized into the username DTO rather
     * than in query parameters.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/find_users_by_query")
    public final Response findUsersByQuery(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            UsernameDTO usernameDTO
    ) {
        return userManagerRestService.findUsers(request, response, usernameDTO);
    }

    /**
     * The group DTO body carries the group search input to the user manager service.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/find_groups")
    public final Response findGroups(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            GroupDTO groupDTO
    ) {
        return userManagerRestService.findGroups(request, response, groupDTO);
    }

    /**
     * The body is read as a raw String and parsed by ConfigDTO.buildConfigDTO. A
     * JsonProcessingException from that parse propagates out of the method instead of becoming a
     * Response here, so the JAX-RS runtime decides what the client receives.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/save_admin_config")
    public final Response saveAdminConfig(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String configJson
    ) throws JsonProcessingException {
        return configRestService.saveConfigurations(request, response,
                ConfigDTO.buildConfigDTO(configJson));
    }
}
