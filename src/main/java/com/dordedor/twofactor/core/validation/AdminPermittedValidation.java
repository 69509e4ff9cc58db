/*
 * Decides whether a session may use admin features by merging three checks into one result. The
 * checks are the login service's permission test on the session, the injected user-profile
 * validator run on the current user's profile, and the injected license validator run on the app's
 * license from the license manager. All three always run, so a failed session check still gets the
 * profile and license errors added after it.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.AuthLoginService;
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

@Named
public class AdminPermittedValidation implements Validator<HttpSession> {

    @ComponentImport
    private I18nResolver i18nResolver;
    private final AuthLoginService authLoginService;
    private UserService userService;
    private Validator<UserProfile> userProfileValidator;
    private Validator<Option<PluginLicense>> pluginLicenseValidator;
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public AdminPermittedValidation(I18nResolver i18nResolver,
                                    AuthLoginService authLoginService,
                                    UserService userService,
                                    Validator<UserProfile> userProfileValidator,
                                    Validator<Option<PluginLicense>> pluginLicenseValidator,
                                    PluginLicenseManager pluginLicenseManager) {

        this.i18nResolver = i18nResolver;
        this.authLoginService = authLoginService;
        this.userService = userService;
        this.userProfileValidator = userProfileValidator;
        this.pluginLicenseValidator = pluginLicenseValidator;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public ValidationResult validate(HttpSession session) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // The session check adds its own key; the next two lines copy only the error lists of the
        // delegated results.
        if (!authLoginService.isPermitted(session)) {
            validationResult.addError("auth.text.not.permissions");
        }
        validationResult.addErrors(userProfileValidator.validate(userService.getUserProfile()).getErrors());
        // getLicense returns an Option, so an absent license is handed to the license validator
        // rather than skipped here.
        validationResult.addErrors(pluginLicenseValidator.validate(pluginLicenseManager.getLicense()).getErrors());
        return validationResult;
    }
}
