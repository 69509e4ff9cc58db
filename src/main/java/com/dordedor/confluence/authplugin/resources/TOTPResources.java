/*
 * Provides the REST endpoints for time-based one-time password two-factor. They cover login with a
 * code or a reserve code, enabling, disabling and finishing TOTP registration, and fetching the QR
 * image and TOTP data. They also cover resetting the second factor for one user or in bulk, and
 * two anonymous mobile endpoints. Every method delegates to the TOTP service. The access mode
 * service is read only by reserve code login, which passes the read-only flag along.
 */
package com.dordedor.confluence.authplugin.resources;

import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.MobileLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.services.rest.TOTPRestService;
import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.RequireSecurityToken;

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
@Path("/totp_resources")
public class TOTPResources {

    private TOTPRestService totpRestService;

    /**
     * Imported from the host by interface name. Its only use is to ask whether read-only access
     * mode is on.
     */
    @ComponentImport("com.atlassian.confluence.api.service.accessmode.AccessModeService")
    private final AccessModeService accessModeService;

    @Inject
    public TOTPResources(TOTPRestService totpRestService,
                         AccessModeService accessModeService) {

        this.totpRestService = totpRestService;
        this.accessModeService = accessModeService;
    }

    /**
     * The target is identified by the username DTO in the body.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/reset_user_2fa")
    public final Response resetUser2FA(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            UsernameDTO usernameDTO) {

        return totpRestService.resetTwoFactorForUser(request, response, usernameDTO);
    }

    /**
     * Stays reachable in read-only access mode, so this code login works when writes are blocked.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/login")
    @ReadOnlyAccessAllowed
    public final Response login(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            TOTPLoginDTO totpLoginDTO) {

        return totpRestService.login(request, response, totpLoginDTO);
    }

    /**
     * A GET that passes no request, response or body. The service is called with no arguments.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/get_qr_image")
    public final Response generateQRImage() {
        return totpRestService.generateQRImage();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/disable_totp")
    public final Response disableTOTP(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        return totpRestService.disableTOTP(request, response);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/enable_totp")
    public final Response enableTotp(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            TOTPLoginDTO totpLoginDTO) {

        return totpRestService.enableTOTP(request, response, totpLoginDTO);
    }

    /**
     * Like the QR endpoint, this one forwards nothing from the request to the service.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/get_totp")
    public final Response getTOTP() {
        return totpRestService.getTOTP();
    }

    /**
     * Read-only mode is checked on each call and passed as a boolean, so the service sees the
     * access mode in force at the time of the request. This endpoint is also allowed in read-only
     * mode.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/reserve_key_login")
    @ReadOnlyAccessAllowed
    public final Response reserveCodeLogin(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            TOTPLoginDTO totpLoginDTO) {

        return totpRestService.loginWithReserveCode(request, response, totpLoginDTO,
                accessModeService.isReadOnlyAccessModeEnabled());
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/finish_registration")
    public final Response finishRegistration(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {
        return totpRestService.finishRegistration(request, response);
    }

    /**
     * Anonymous site access with no security token, so it is callable without a logged-in session.
     * It takes the mobile login DTO from the body.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousSiteAccess
    @Path("/is_allowed")
    public final Response isAllowed(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            MobileLoginDTO mobileLoginDTO) {

        return totpRestService.isAllowedMobile(request, response, mobileLoginDTO);
    }

    /**
     * This overloads login by parameter type; the /validate path separates it from /login. It also
     * allows anonymous access. The response is received but only the request and DTO are
     * forwarded.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousSiteAccess
    @Path("/validate")
    public final Response login(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            TOTPMobileLoginDTO totpMobileLoginDTO) {

        return totpRestService.validateTOTP(request, totpMobileLoginDTO);
    }

    /**
     * The bulk counterpart of reset_user_2fa. It takes a BulkResetDTO instead of a single username
     * DTO.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @RequireSecurityToken(true)
    @Path("/bulk_reset_2fa")
    public final Response bulkReset2FA(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            BulkResetDTO bulkResetDTO) {

        return totpRestService.bulkResetTwoFactor(request, response, bulkResetDTO);
    }
}
