/*
 * Provides the REST endpoints for U2F security keys: listing and deleting devices, plus login and
 * registration flows. Each flow has an init endpoint that takes only the request and a completing
 * endpoint that takes a U2F login DTO. Every endpoint requires a security token and delegates to
 * the device service.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FLoginDTO;
import com.dordedor.twofactor.core.services.rest.DeviceRestService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.xwork.RequireSecurityToken;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("/u2f_resources")
public class U2FResources {

    private DeviceRestService deviceRestService;

    @Inject
    public U2FResources(DeviceRestService deviceRestService) {
        this.deviceRestService = deviceRestService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/get_remote_user_devices")
    public final Response getCurrentUserU2FDevices(
            @Context HttpServletRequest request) {

        return deviceRestService.getCurrentUserU2FDevices(request);
    }


    /**
     * The device id comes from the query string, not the body. A missing parameter arrives at the
     * service as null.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/delete_device")
    public final Response deleteUserU2FDevice(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @QueryParam("deviceId") String deviceId) {

        return deviceRestService.deleteCurrentUserU2FDevice(request, response, deviceId);
    }

    /**
     * Takes only the request, with no body, and starts the login flow that the /login endpoint
     * completes.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/init_login")
    public final Response initU2fLogin(
            @Context HttpServletRequest request) {

        return deviceRestService.initU2fLogin(request);
    }

    @POST
    @Produces
    @RequireSecurityToken(true)
    @Path("/login")
    @ReadOnlyAccessAllowed
    public final Response login(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            U2FLoginDTO u2FLoginDTO) {

        return deviceRestService.loginWithU2F(request, response, u2FLoginDTO);
    }

    @POST
    @Produces
    @RequireSecurityToken(true)
    @Path("/init_register")
    public final Response initU2fDeviceRegister(
            @Context HttpServletRequest request) {

        return deviceRestService.initU2fDeviceRegistration(request);
    }

    /**
     * Registration reuses the U2F login DTO type for its payload, matching the login endpoint.
     */
    @POST
    @Produces
    @RequireSecurityToken(true)
    @Path("/register")
    public final Response registerU2fDevice(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            U2FLoginDTO u2FLoginDTO) {

        return deviceRestService.registerU2fDevice(request, response, u2FLoginDTO);
    }
}
