/*
 * Verifies a TOTP code sent by the mobile app for a named user. It resolves the profile by
 * username, loads that user's two-factor record by user key, and checks the code against the
 * stored secret with a Totp built from the current configuration. A missing user stops validation
 * with the deleted-user key; a failed check adds the wrong-code key.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.TOTPMobileLoginDTO;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.security.Totp;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;

import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class MobileSecretKeyValidation implements Validator<TOTPMobileLoginDTO> {

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final Auth2FAService auth2FAService;
    private final ConfigurationService configurationService;
    private final UserService userService;

    @Inject
    public MobileSecretKeyValidation(final I18nResolver i18nResolver, final Auth2FAService auth2FAService, final ConfigurationService configurationService, final UserService userService) {
        this.i18nResolver = i18nResolver;
        this.auth2FAService = auth2FAService;
        this.configurationService = configurationService;
        this.userService = userService;
    }

    @Override
    public ValidationResult validate(TOTPMobileLoginDTO totpMobileLoginDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);

        UserProfile userProfile = userService.getUserProfile(totpMobileLoginDTO.getUsername());
        // Returning here skips the code check, so an unknown user never gets the wrong-code key as
        // well.
        if (Objects.isNull(userProfile)) {
            validationResult.addError("auth.text.user-auth-deleted-error");
            return validationResult;
        }
        Auth2FA auth2FA = auth2FAService.getByUserKey(userProfile.getUserKey());
        if (!isValid(auth2FA, parseCode(totpMobileLoginDTO.getCode()))) {
            validationResult.addError("auth.text.auth-wrong-code");
        }
        return validationResult;
    }

    private boolean isValid(Auth2FA auth2FA, int code) {
        Totp totp = getTotpConfig();
        // A GeneralSecurityException during verification counts as a failed check, so it is
        // reported as a wrong code rather than thrown.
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
        // Built anew on every call from the time step, label and key size in the configuration, so
        // changed settings apply to the next validation.
        return Totp.build(configurationService.getTimeStep(), configurationService.getAuthLabel(), configurationService.getAuthKeySize());
    }

    /**
     * Null, empty or non-numeric input becomes 0 and is then verified like any other code; leading
     * zeros are dropped, e.g. "012345" parses to 12345.
     */
    private int parseCode(final String code) {
        try {
            return Integer.parseInt(code);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }
}
