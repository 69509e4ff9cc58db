/*
 * Verifies a TOTP code entered by the current user. The user's two-factor record is loaded by the
 * current profile's user key, and the code is checked against its secret with a Totp built from
 * configuration; a failed check adds the wrong-code key. Unlike MobileSecretKeyValidation, the
 * user is not resolved from the request and no missing-user check is made.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.TOTPLoginDTO;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.security.Totp;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.security.GeneralSecurityException;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class SecretKeyValidation implements Validator<TOTPLoginDTO> {

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final Auth2FAService auth2FAService;
    private final ConfigurationService configurationService;
    private final UserService userService;

    @Inject
    public SecretKeyValidation(I18nResolver i18nResolver, Auth2FAService auth2FAService, ConfigurationService configurationService, UserService userService) {
        this.i18nResolver = i18nResolver;
        this.auth2FAService = auth2FAService;
        this.configurationService = configurationService;
        this.userService = userService;
    }

    @Override
    public ValidationResult validate(TOTPLoginDTO totpLoginDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // Only the code is read from the DTO; the user is always the current profile.
        Auth2FA auth2FA = auth2FAService.getByUserKey(userService.getUserProfile().getUserKey());
        if (!isValid(auth2FA, parseCode(totpLoginDTO.getCode()))) {
            validationResult.addError("auth.text.auth-wrong-code");
        }
        return validationResult;
    }

    private boolean isValid(Auth2FA auth2FA, int code) {
        Totp totp = getTotpConfig();
        // A GeneralSecurityException during verification is treated as a failed check and reported
        // as a wrong code instead of propagating.
        try {
            if (!totp.validateCurrentNumber(auth2FA.getKey(), code, 0, configurationService.getAuthDuoEnable())) {
                return false;
            }
        } catch (final GeneralSecurityException e) {
            return false;
        }
        return true;
    }


    private Totp getTotpConfig() {
        // Rebuilt on every call from configuration, so changes to time step, label or key size
        // take effect immediately.
        return Totp.build(configurationService.getTimeStep(), configurationService.getAuthLabel(), configurationService.getAuthKeySize());
    }

    /**
     * Null or non-numeric codes become 0 and are still verified, e.g. "12a456" gives 0, while
     * "000123" gives 123.
     */
    private int parseCode(final String code) {
        try {
            return Integer.parseInt(code);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }
}
