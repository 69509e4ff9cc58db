/*
 * Maps secret key entities to plain key strings by running each one through the injected
 * converter's backward direction and reading the key from the resulting representation.
 */
package com.dordedor.twofactor.core.dtolayer.services;

import com.dordedor.twofactor.core.dtolayer.converter.DTOConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.SecretKeyRepresentation;
import com.dordedor.twofactor.core.model.entities.SecretKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ServiceKeyDTOServiceImpl implements ServiceKeyDTOService {

    private final DTOConverter<SecretKey, SecretKeyRepresentation> dtoConverterSecretKey;

    @Inject
    public ServiceKeyDTOServiceImpl(DTOConverter<SecretKey, SecretKeyRepresentation> dtoConverterSecretKey) {
        this.dtoConverterSecretKey = dtoConverterSecretKey;
    }

    @Override
    public List<String> transformList(List<SecretKey> secretKeys) {
        // Input order and size are kept, and an empty list yields an empty list; a null list
        // throws when stream is called.
        return secretKeys.stream()
                .map(item -> dtoConverterSecretKey.doBackward(item).getKey())
                .collect(Collectors.toList());
    }
}
