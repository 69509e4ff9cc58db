/*
 * Validates admin access by asking the plugin info service whether the current user is an
 * administrator and adding the shared "not permissions" key if not. The decision rests on the
 * service's view of the current user, so this class adds at most that one key.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AdminValidation implements Validator<UserProfile> {
    @ComponentImport
    private I18nResolver i18nResolver;
    private PluginInfoService pluginInfoService;

    @Inject
    public AdminValidation(I18nResolver i18nResolver, PluginInfoService pluginInfoService) {
        this.i18nResolver = i18nResolver;
        this.pluginInfoService = pluginInfoService;
    }

    @Override
    public ValidationResult validate(UserProfile object) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (!pluginInfoService.isAdministrator()) {
            validationResult.addError("auth.text.not.permissions");
        }
        return validationResult;
    }
}
