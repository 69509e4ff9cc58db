/*
 * Loads a user's U2F devices from the entity service, converts each one to a representation with
 * the forward converter, and returns them all flagged as deprecated.
 */
package com.dordedor.twofactor.core.dtolayer.services;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.U2FDeviceRepresentation;
import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.atlassian.sal.api.user.UserKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class U2FDeviceDTOServiceImpl implements U2FDeviceDTOService {

    private final DoForwardConverter<U2FDevice, U2FDeviceRepresentation> dtoConverter;
    private final U2FDeviceService u2FDeviceService;

    @Inject
    public U2FDeviceDTOServiceImpl(DoForwardConverter<U2FDevice, U2FDeviceRepresentation> dtoConverter,
                                   U2FDeviceService u2FDeviceService) {
        this.dtoConverter = dtoConverter;
        this.u2FDeviceService = u2FDeviceService;
    }

    @Override
    public List<U2FDeviceRepresentation> getByUserKey(UserKey userKey) {
        // Result order follows the list returned by the entity service.
        return u2FDeviceService
                .getByUserKey(userKey)
                .stream()
                .map(dtoConverter::doForward)
                .peek(t -> t.setDeprecated(true))
                .collect(Collectors.toList());
    }
}
