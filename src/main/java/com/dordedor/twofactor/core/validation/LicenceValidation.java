package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Checks the current plugin license held by the license manager. If no license is defined or the license
 * reports an error, a license warning error is added to the result. The passed license is not used.
 */
@Named
public class LicenceValidation implements Validator<Option<PluginLicense>> {
    @ComponentImport
    protected final PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    protected I18nResolver i18nResolver;

    @Inject
    public LicenceValidation(final PluginLicenseManager pluginLicenseManager, I18nResolver i18nResolver) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * An empty result means a license exists and reports no error. Because of the short-circuit
     * ||, get() is reached only when the license is defined.
     */
    @Override
    public ValidationResult validate(final Option<PluginLicense> license) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (!pluginLicenseManager.getLicense().isDefined() || pluginLicenseManager.getLicense().get().getError().isDefined()) {
            validationResult.addError("auth.text.license_warning_text");
        }

        return validationResult;
    }
}
