/*
 * U2F device handling for a user. initRegister and register enroll a device, and initLogin and
 * login check one. getUserU2FDevices, deleteDevice and reset list, remove by id, or reset the
 * user's devices.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FDeviceRepresentation;
import com.atlassian.sal.api.user.UserProfile;
import com.yubico.u2f.data.DeviceRegistration;
import com.yubico.u2f.data.messages.RegisterRequestData;
import com.yubico.u2f.data.messages.SignRequestData;
import com.yubico.u2f.exceptions.U2fAuthenticationException;
import com.yubico.u2f.exceptions.U2fBadInputException;

import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface U2fService {
    List<U2FDeviceRepresentation> getUserU2FDevices(UserProfile userProfile);

    SignRequestData initLogin(UserProfile userProfile, HttpServletRequest servletRequest) throws Exception;

    RegisterRequestData initRegister(UserProfile userProfile, HttpServletRequest servletRequest) throws Exception;

    /**
     * Takes the RegisterRequestData type that initRegister returns, the device response string and
     * a name, and yields a DeviceRegistration.
     */
    DeviceRegistration register(UserProfile userProfile, HttpServletRequest servletRequest, RegisterRequestData requestData, String responseStr, String name) throws Exception;

    /**
     * Takes the device response string and the remember-me choice; failures come as
     * U2fBadInputException or U2fAuthenticationException.
     */
    void login(UserProfile userProfile, HttpServletRequest servletRequest, HttpServletResponse servletResponse, String responseStr, boolean rememberMe) throws U2fBadInputException, U2fAuthenticationException;

    /**
     * Declares NoSuchElementException for the lookup by id.
     */
    void deleteDevice(UserProfile userProfile, int id, HttpServletRequest request) throws NoSuchElementException;

    void reset(UserProfile userProfile);
}
