/*
 * Turns a stored U2FDevice into a representation holding its id, name, owning user's id, key and
 * name, and a creation date formatted for the current user's locale.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FDeviceRepresentation;
import com.dordedor.twofactor.core.model.entities.U2FDevice;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.LocaleResolver;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class U2FDeviceDTOConverter implements DoForwardConverter<U2FDevice, U2FDeviceRepresentation> {

	@ComponentImport
	private final LocaleResolver localeResolver;

	@Inject
	public U2FDeviceDTOConverter(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	@Override
	public U2FDeviceRepresentation doForward(U2FDevice entity) {
		// Locale and formatter are created per call, giving the full month name, a two-digit day
		// and a four-digit year, so nothing mutable is shared across threads.
		Locale locale = localeResolver.getLocale();
		String createdAt = new SimpleDateFormat("MMMM dd, yyyy", locale).format(entity.getCreatedAt());
		return U2FDeviceRepresentation.builder()
				.id(entity.getID())
				.creationDate(createdAt)
				.name(entity.getName())
				.userId(entity.getUserId())
				.userKey(entity.getUserKey())
				.username(entity.getUsername())
				.build();
	}
}
