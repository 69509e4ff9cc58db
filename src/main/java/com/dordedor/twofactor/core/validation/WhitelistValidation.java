/*
 * Validates the IP configuration string of an IpFilterDTO for the whitelist. A false result from
 * IpValidator.validateAddress and a ParseIPException both produce the same localized error.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.model.IpValidator;
import com.dordedor.twofactor.core.model.exceptions.ParseIPException;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class WhitelistValidation implements Validator<IpFilterDTO> {

    @ComponentImport
    private I18nResolver i18nResolver;

    @Inject
    public WhitelistValidation(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public ValidationResult validate(IpFilterDTO ipFilter) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // The parse exception is caught rather than passed on, so malformed input still yields a
        // normal ValidationResult. Callers cannot tell a rejected address from an unparsable one,
        // since both add the same single error key.
        try {
            if (!IpValidator.validateAddress(ipFilter.getIpConfig())) {
                validationResult.addError("auth.text.whitelist-ip-error");
            }
        } catch (ParseIPException e) {
            validationResult.addError("auth.text.whitelist-ip-error");
        }
        return validationResult;
    }
}
