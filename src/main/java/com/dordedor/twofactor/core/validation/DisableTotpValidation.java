/*
 * Decides whether the current caller may turn off two-factor authentication, returning an empty
 * ValidationResult when allowed and one holding the no-permissions key when not.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.validation.core.SimpleValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.stereotype.Component;

@Named
@Component
public class DisableTotpValidation implements SimpleValidator {

    @ComponentImport
    private I18nResolver i18nResolver;

    private final PluginInfoService pluginInfoService;
    private final ConfigurationService configurationService;

    @Inject
    public DisableTotpValidation(I18nResolver i18nResolver, PluginInfoService pluginInfoService, ConfigurationService configurationService) {
        this.i18nResolver = i18nResolver;
        this.pluginInfoService = pluginInfoService;
        this.configurationService = configurationService;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // Access is refused only when the configuration hides the deactivate option and the caller
        // is not an administrator; with the option shown, && short-circuits and the administrator
        // check is never made.
        if (configurationService.getHideDeactivate2fa() && !pluginInfoService.isAdministrator()) {
            validationResult.addError("auth.text.not.permissions");
            return validationResult;
        }

        return validationResult;
    }

}
