/*
 * Validates a credential name before it is saved and collects every failure in one
 * ValidationResult rather than stopping at the first. The name must be non-blank and at most 255
 * characters, and no existing credential may already use the trimmed name.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.CredentialName;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Named
@Component
public class CredentialDTOValidator implements Validator<CredentialName> {

    private static final int MAX_CREDENTIAL_NAME_LENGTH = 255;

    @ComponentImport
    private I18nResolver i18nResolver;

    private UserService userService;

    @Inject
    public CredentialDTOValidator(I18nResolver
                                  i18nResolver, UserService userService) {
        this.i18nResolver = i18nResolver;
        this.userService = userService;
    }

    @Override
    public ValidationResult validate(CredentialName credentialName) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // Length is measured on the untrimmed name, so surrounding spaces count toward the 255
        // limit, while the duplicate lookup below uses the trimmed name.
        if (StringUtils.isBlank(credentialName.getName()) || credentialName.getName().length() > MAX_CREDENTIAL_NAME_LENGTH) {
            validationResult.addError("webauthn.user.config.credential.name.empty");
        }
        // A null name fails the blank check above and then makes trim() throw
        // NullPointerException, so it ends up with both the blank-name key and the key added in
        // the catch.
        try {
            if (userService.getCredentialCountByName(credentialName.getName().trim()) != 0) {
            validationResult.addError("webauthn.user.config.credential.with.name.exist");
            }
        } catch (NullPointerException exception) {
            validationResult.addError("auth.text.user-auth-deleted-error");
        }
        return validationResult;
    }
}
