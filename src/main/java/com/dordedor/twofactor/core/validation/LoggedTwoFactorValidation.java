/*
 * Checks an HTTP session with AuthLoginService.isLogged and returns a ValidationResult holding the
 * no-permissions key when the session is not logged, or no errors when it is.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpSession;

@Named
public class LoggedTwoFactorValidation implements Validator<HttpSession> {

    @ComponentImport
    private I18nResolver i18nResolver;
    private final AuthLoginService authLoginService;

    @Inject
    public LoggedTwoFactorValidation(final I18nResolver i18nResolver, final AuthLoginService authLoginService) {
        this.i18nResolver = i18nResolver;
        this.authLoginService = authLoginService;
    }

    @Override
    public ValidationResult validate(HttpSession session) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // The session is passed through unchanged, so what counts as logged, and how a null
        // session is treated, is decided entirely by AuthLoginService.
        if (!authLoginService.isLogged(session)) {
            validationResult.addError("auth.text.not.permissions");
        }

        return validationResult;
    }
}
