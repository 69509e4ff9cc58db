/*
 * Checks a code entered by the current user through SecretKeyService.reserveSecretPass, adding the
 * wrong-code key when the service rejects it.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.TOTPLoginDTO;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ReserveCodeValidation implements Validator<TOTPLoginDTO> {

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final Auth2FAService auth2FAService;
    private final UserService userService;
    private final SecretKeyService secretKeyService;

    @Inject
    public ReserveCodeValidation(I18nResolver i18nResolver,
                                 Auth2FAService auth2FAService,
                                 UserService userService,
                                 SecretKeyService secretKeyService) {
        this.i18nResolver = i18nResolver;
        this.auth2FAService = auth2FAService;
        this.userService = userService;
        this.secretKeyService = secretKeyService;
    }

    @Override
    public ValidationResult validate(TOTPLoginDTO totpLoginDTO) {
        // The single-argument form required by Validator always runs with read-only mode off.
        return validate(totpLoginDTO, false);
    }

    /**
     * isReadOnlyMode is handed unchanged to reserveSecretPass; what it changes there is decided by
     * SecretKeyService.
     */
    public ValidationResult validate(TOTPLoginDTO totpLoginDTO, boolean isReadOnlyMode) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // The user comes from the current profile, not from the DTO, and the code is passed as the
        // raw string without numeric parsing.
        Auth2FA auth2FA = auth2FAService.getByUserKey(userService.getUserProfile().getUserKey());
        if (!secretKeyService.reserveSecretPass(auth2FA, totpLoginDTO.getCode(), isReadOnlyMode)) {
            validationResult.addError("auth.text.auth-wrong-code");
        }
        return validationResult;
    }

}
