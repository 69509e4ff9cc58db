/*
 * Declares the REST contract for a user's U2F security keys. It covers listing and deleting the
 * current user's devices, a login pair made of an init call and a call that submits the key's
 * token response, and a matching pair of registration calls. The interface is @Transactional and
 * inherits the response helpers of RestService.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FLoginDTO;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface DeviceRestService extends RestService {

    Response getCurrentUserU2FDevices(HttpServletRequest request);

    Response deleteCurrentUserU2FDevice(HttpServletRequest request, HttpServletResponse response, String deviceId);

    Response initU2fLogin(HttpServletRequest request);

    Response loginWithU2F(HttpServletRequest request, HttpServletResponse response, U2FLoginDTO deviceDTO);

    Response initU2fDeviceRegistration(HttpServletRequest request);

    Response registerU2fDevice(HttpServletRequest request, HttpServletResponse response, U2FLoginDTO deviceDTO);
}
