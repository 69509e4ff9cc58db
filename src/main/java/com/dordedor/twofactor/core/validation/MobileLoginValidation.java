/*
 * Checks that a mobile login request comes from the mobile app by comparing its user agent with a
 * fixed string, then looks up the user's two-factor record by username.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.MobileLoginDTO;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.stereotype.Component;

@Named
@Component
public class MobileLoginValidation implements Validator<MobileLoginDTO> {

    public static String MOBILE = "AtlassianMobileApp";

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final Auth2FAService auth2FAService;

    @Inject
    public MobileLoginValidation(final I18nResolver i18nResolver, final Auth2FAService auth2FAService) {
        this.i18nResolver = i18nResolver;
        this.auth2FAService = auth2FAService;
    }

    @Override
    public ValidationResult validate(final MobileLoginDTO mobileLoginDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // Calling equals on the constant makes a null user agent an ordinary mismatch instead of a
        // NullPointerException; the comparison is exact and case-sensitive.
        if (!MOBILE.equals(mobileLoginDTO.getUserAgent())) {
            validationResult.addError("auth.text.auth.not.mobile.device");
        }
        // The looked-up record is not used and adds nothing to the result; only effects of the
        // call itself reach the caller.
        auth2FAService.getByUsername(mobileLoginDTO.getUsername());
        return validationResult;
    }
}
