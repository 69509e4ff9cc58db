/*
 * Converts between secret-key entities and their representation. Going forward does not build an
 * entity: it fetches the stored one matching the representation's authenticator key and key.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.SecretKeyRepresentation;
import com.dordedor.twofactor.core.model.entities.SecretKey;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class SecretKeyDTOConverter implements DTOConverter<SecretKey, SecretKeyRepresentation> {

	private final SecretKeyService secretKeyService;

	@Inject
	public SecretKeyDTOConverter(SecretKeyService secretKeyService) {
		this.secretKeyService = secretKeyService;
	}

	@Override
	public SecretKey doForward(SecretKeyRepresentation dto) {
		return this.secretKeyService.getByKey(dto.getAuthenticatorKey(), dto.getKey());
	}

	@Override
	public SecretKeyRepresentation doBackward(SecretKey entity) {
		return new SecretKeyRepresentation(entity.getAuthId(), entity.getKey());
	}
}
