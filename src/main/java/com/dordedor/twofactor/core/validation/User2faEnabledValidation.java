/*
 * Reports whether a user has two-factor authentication enabled, asking AuthLoginService and adding
 * the not-enabled key when it is not. One overload asks about the current user and the other about
 * a given username.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.validation.core.SimpleValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class User2faEnabledValidation implements SimpleValidator {

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final AuthLoginService authLoginService;
    private final UserService userService;

    @Inject
    public User2faEnabledValidation(I18nResolver i18nResolver, AuthLoginService authLoginService, UserService userService) {
        this.i18nResolver = i18nResolver;
        this.authLoginService = authLoginService;
        this.userService = userService;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (!authLoginService.isUserHave2fa()) {
            validationResult.addError("auth.text.error-2fa-not-enabled");
        }
        return validationResult;
    }

    /**
     * Same check for an explicitly named user; the username is passed through unchanged, so null
     * or unknown names are handled by AuthLoginService.
     */
    public ValidationResult validate(String username) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (!authLoginService.isUserHave2fa(username)) {
            validationResult.addError("auth.text.error-2fa-not-enabled");
        }
        return validationResult;
    }

}
