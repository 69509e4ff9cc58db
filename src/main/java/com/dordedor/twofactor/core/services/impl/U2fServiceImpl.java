/*
 * Runs U2F device registration and sign-in through the Yubico U2F library, storing each
 * registration as JSON in a U2FDevice entity. Registration is two steps: initRegister builds the
 * challenge, and register verifies the response and stores the device. Login is also two steps:
 * initLogin keeps the sign request in a map keyed by request id, and login takes it back, verifies
 * it against the user's registrations and removes it. Device listing merges U2F devices with
 * converted credentials, and reset deletes all of a user's devices.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.CredentialDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.U2FDeviceRepresentation;
import com.dordedor.twofactor.core.dtolayer.services.U2FDeviceDTOService;
import com.dordedor.twofactor.core.model.AuthType;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.Credential;
import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.U2fService;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.dordedor.twofactor.core.utils.AppIdUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.yubico.u2f.U2F;
import com.yubico.u2f.data.DeviceRegistration;
import com.yubico.u2f.data.messages.RegisterRequestData;
import com.yubico.u2f.data.messages.RegisterResponse;
import com.yubico.u2f.data.messages.SignRequestData;
import com.yubico.u2f.data.messages.SignResponse;
import com.yubico.u2f.exceptions.U2fAuthenticationException;
import com.yubico.u2f.exceptions.U2fBadInputException;
import com.yubico.u2f.exceptions.U2fRegistrationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Named
public class U2fServiceImpl implements U2fService {


    private final U2FDeviceService u2FDeviceService;
    private final U2FDeviceDTOService u2FDeviceDTOService;

    private final LoginActionService loginActionService;
    private final LoggerActionService loggerActionService;
    private final IpFilterService ipFilterService;

    private static final Logger log = LoggerFactory.getLogger(U2fServiceImpl.class);
    /**
     * Pending sign requests are held on the service instance and shared across callers, hence
     * ConcurrentHashMap. An entry is added by initLogin and removed only after finishSignature
     * succeeds in login.
     */
    private Map<String, SignRequestData> signRequestData = new ConcurrentHashMap<String, SignRequestData>();
    private String loginRequestId;
    private final U2F u2f;
    private DoForwardConverter<Credential, CredentialDTO> converter;
    private CredentialService credentialService;

    private DoForwardConverter<Credential, U2FDeviceRepresentation> doForwardConverter;


    @Inject
    public U2fServiceImpl(U2FDeviceService u2FDeviceService, U2FDeviceDTOService u2FDeviceDTOService, LoginActionService loginActionService, LoggerActionService loggerActionService, IpFilterService ipFilterService, DoForwardConverter<Credential, CredentialDTO> converter, CredentialService credentialService, DoForwardConverter<Credential, U2FDeviceRepresentation> doForwardConverter) {
        this.loginActionService = loginActionService;
        this.loggerActionService = loggerActionService;
        this.ipFilterService = ipFilterService;
        this.converter = converter;
        this.credentialService = credentialService;
        this.doForwardConverter = doForwardConverter;
        u2f = U2F.withoutAppIdValidation();
        this.u2FDeviceService = u2FDeviceService;
        this.u2FDeviceDTOService = u2FDeviceDTOService;
    }


    /**
     * The list from u2FDeviceDTOService gets the converted credentials appended, so U2F devices
     * come first and credentials after; a null conversion result adds nothing.
     */
    @Override
    public List<U2FDeviceRepresentation> getUserU2FDevices(UserProfile userProfile) {
        List<U2FDeviceRepresentation> u2FDeviceRepresentations = u2FDeviceDTOService.getByUserKey(userProfile.getUserKey());

        List<U2FDeviceRepresentation> credentials = doForwardConverter.doForwardList(credentialService.getByUserKey(userProfile.getUserKey().getStringValue()));
        if (Objects.nonNull(credentials))
            u2FDeviceRepresentations.addAll(credentials);
        return u2FDeviceRepresentations;
    }

    @Override
    public SignRequestData initLogin(UserProfile userProfile, HttpServletRequest request) throws Exception {
        // The challenge covers every device the user has registered, and the app id is taken from
        // the current request.
        SignRequestData u2fRequest = u2f.startSignature(AppIdUtils.getAppId(request), getRegistrations(userProfile));
        this.loginRequestId = u2fRequest.getRequestId();
        signRequestData.put(u2fRequest.getRequestId(), u2fRequest);
        return u2fRequest;
    }

    @Override
    public RegisterRequestData initRegister(UserProfile userProfile, HttpServletRequest request) throws Exception {
        Iterable<DeviceRegistration> registrations = getRegistrations(userProfile);
        return u2f.startRegistration(AppIdUtils.getAppId(request), registrations);
    }


    @Override
    public DeviceRegistration register(UserProfile userProfile, HttpServletRequest req, RegisterRequestData registerRequestData, String tokenResponse, String deviceName) throws U2fBadInputException, U2fRegistrationException {
        // Malformed JSON or a failed verification throws before anything is written, so the device
        // is saved and U2FADD is logged only for a verified registration.
        RegisterResponse registerResponse = RegisterResponse.fromJson(tokenResponse);
        DeviceRegistration registration = u2f.finishRegistration(registerRequestData, registerResponse);
        u2FDeviceService.add(userProfile.getUserKey().getStringValue(), deviceName, new Date(System.currentTimeMillis()), registration.toJson());
        loggerActionService.add(userProfile.getUsername(), LogActionType.U2FADD, ipFilterService.getClientIpAddress(req));
        return registration;
    }

    @Override
    public void login(UserProfile userProfile, HttpServletRequest req, HttpServletResponse resp, String tokenResponse, boolean rememberMe) throws U2fBadInputException, U2fAuthenticationException {


        SignResponse signResponse = SignResponse.fromJson(tokenResponse);
        // The request id comes from the device's response; an id with no stored request fails with
        // U2fAuthenticationException.
        SignRequestData request = signRequestData.get(signResponse.getRequestId());
        if (Objects.isNull(request)) {
            throw new U2fAuthenticationException("Unknown sign request " + signResponse.getRequestId());
        }
        // Verification runs against the registrations as they are now, and only then is the stored
        // request removed and the login recorded as U2F_DEVICE.
        u2f.finishSignature(request, signResponse, getRegistrations(userProfile));
        signRequestData.remove(signResponse.getRequestId());
        loginActionService.login(userProfile, req, resp, AuthType.U2F_DEVICE, rememberMe);

    }


    @Override
    public void deleteDevice(UserProfile userProfile, int id, HttpServletRequest req) throws NoSuchElementException {
        // Scans the user's own devices, so an id that belongs to another user is never matched.
        // Only the first match is logged and deleted; an unknown id leaves everything unchanged.
        for (U2FDevice device : u2FDeviceService.getByUserKey(userProfile.getUserKey())) {
            if (device.getID() == id) {
                log.info("User " + userProfile.getUsername() + " deleted device " + device.getName());
                loggerActionService.add(userProfile.getUsername(), LogActionType.U2FDELETE, ipFilterService.getClientIpAddress(req));
                u2FDeviceService.delete(device);
                return;
            }
        }

    }


    @Override
    public void reset(UserProfile userProfile) {
        // Deletes every device of the user, without the per-device logging that deleteDevice does.
        for (U2FDevice device : u2FDeviceService.getByUserKey(userProfile.getUserKey())) {
            u2FDeviceService.delete(device);
        }
    }


    /**
     * Rebuilds each DeviceRegistration from its stored JSON on every call; one malformed entry
     * raises U2fBadInputException and aborts the whole login or registration step.
     */
    private Iterable<DeviceRegistration> getRegistrations(UserProfile userProfile) throws U2fBadInputException {
        List<DeviceRegistration> registrations = new ArrayList<DeviceRegistration>();
        for (U2FDevice u2FDevice : u2FDeviceService.getByUserKey(userProfile.getUserKey())) {
            registrations.add(DeviceRegistration.fromJson(u2FDevice.getRegisterDataJson()));
        }
        return registrations;
    }

}
