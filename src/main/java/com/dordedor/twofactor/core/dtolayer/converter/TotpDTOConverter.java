/*
 * Copies an Auth2FA record's active and confirmed flags, secret key and user id, key and name into
 * a TOTPRepresentation.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.TOTPRepresentation;
import com.dordedor.twofactor.core.model.entities.Auth2FA;

import javax.inject.Named;

@Named
public class TotpDTOConverter implements DoForwardConverter<Auth2FA, TOTPRepresentation> {

    @Override
    public TOTPRepresentation doForward(Auth2FA entity) {
        return TOTPRepresentation.builder()
                .active(entity.getActive())
                .confirmed(entity.getConfirmed())
                .secretKey(entity.getKey())
                .userId(entity.getUserId())
                .userKey(entity.getUserKey())
                .username(entity.getUsername())
                .build();
    }

}
