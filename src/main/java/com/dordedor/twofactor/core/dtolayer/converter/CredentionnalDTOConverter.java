/*
 * Turns a stored Credential into a U2FDeviceRepresentation holding only its id, name and a
 * creation date formatted for the current user's locale. The user id, key and name fields are left
 * unset.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FDeviceRepresentation;
import com.dordedor.twofactor.core.model.entities.Credential;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.LocaleResolver;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class CredentionnalDTOConverter implements DoForwardConverter<Credential, U2FDeviceRepresentation> {

	@ComponentImport
	private final LocaleResolver localeResolver;

	@Inject
	public CredentionnalDTOConverter(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	@Override
	public U2FDeviceRepresentation doForward(Credential credential) {
		// A fresh formatter is built per call with the locale resolved at that moment, giving the
		// full month name, a two-digit day and a four-digit year.
		Locale locale = localeResolver.getLocale();
		String createdAt = new SimpleDateFormat("MMMM dd, yyyy", locale).format(credential.getCreatedAt());
		return U2FDeviceRepresentation.builder()
				.id(credential.getID())
				.name(credential.getName())
				.creationDate(createdAt)
				.build();
	}

}
