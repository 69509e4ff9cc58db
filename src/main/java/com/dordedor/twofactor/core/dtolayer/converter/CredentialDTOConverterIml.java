/*
 * Turns a stored Credential into a CredentialDTO with its id, name and a creation date formatted
 * for the current user's locale. Only the forward direction exists.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.CredentialDTO;
import com.dordedor.twofactor.core.model.entities.Credential;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.LocaleResolver;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.stereotype.Component;

@Named
@Component
public class CredentialDTOConverterIml implements DoForwardConverter<Credential, CredentialDTO> {

	@ComponentImport
	private final LocaleResolver localeResolver;

	@Inject
	public CredentialDTOConverterIml(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	@Override
	public CredentialDTO doForward(Credential entity) {
		// The locale is resolved on every call, and a new SimpleDateFormat is built each time, so
		// no formatter is shared between threads. The pattern gives the full month name, a
		// two-digit day and a four-digit year.
		Locale locale = localeResolver.getLocale();
		String createdAt = new SimpleDateFormat("MMMM dd, yyyy", locale).format(entity.getCreatedAt());
		return CredentialDTO.builder()
				.id(entity.getID())
				.creationDate(createdAt)
				.name(entity.getName())
				.build();
	}

}
