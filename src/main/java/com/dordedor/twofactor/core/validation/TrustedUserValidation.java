/*
 * None of the three checks short-circuits: a session that is not permitted still has its user
 * profile and license checked, so one result can carry errors from every source. The profile and
 * license checks are delegated to injected Validator instances, and only their error lists are
 * merged into this result.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.AuthLoginService;
import com.dordedor.twofactor.core.services.PermissionService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpSession;

/**
 * Checks that the session is permitted, validates the current user profile when the user is not trusted,
 * and checks the current plugin license. All found errors are collected in the result.
 */
@Named
public class TrustedUserValidation implements Validator<HttpSession> {

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final AuthLoginService authLoginService;
    private final UserService userService;
    private final Validator<UserProfile> userProfileValidator;
    private final Validator<Option<PluginLicense>> pluginLicenseValidator;
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    private final PermissionService permissionService;


    @Inject
    public TrustedUserValidation(I18nResolver
                                         i18nResolver, AuthLoginService authLoginService, UserService userService, Validator<UserProfile> userProfileValidator,
                                 Validator<Option<PluginLicense>> pluginLicenseValidator, PluginLicenseManager pluginLicenseManager, PermissionService permissionService) {
        this.i18nResolver = i18nResolver;
        this.authLoginService = authLoginService;
        this.userService = userService;
        this.userProfileValidator = userProfileValidator;
        this.pluginLicenseValidator = pluginLicenseValidator;
        this.pluginLicenseManager = pluginLicenseManager;
        this.permissionService = permissionService;
    }

    @Override
    public ValidationResult validate(HttpSession session) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (!authLoginService.isPermitted(session)) {
            validationResult.addError("auth.text.not.permissions");
        }
        // Trusted users skip the profile validator entirely; for everyone else getUserProfile is
        // called a second time to get the profile handed to the validator.
        if (!permissionService.isTrusted(userService.getUserProfile())) {
            validationResult.addErrors(userProfileValidator.validate(userService.getUserProfile()).getErrors());
        }
        // The license check runs on every call, and the manager's current license option, which
        // may be undefined, is passed to whichever license validator was injected.
        validationResult.addErrors(pluginLicenseValidator.validate(pluginLicenseManager.getLicense()).getErrors());

        return validationResult;
    }
}
