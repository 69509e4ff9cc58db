/*
 * Checks that a submitted username is not blank, names an existing user, and that this user has a
 * stored two-factor record. Each check runs only if the one before it passed, so the returned
 * ValidationResult holds at most one error, with its message resolved through the injected
 * I18nResolver.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.UsernameDTO;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Named
public class UsernameValidation implements Validator<UsernameDTO> {

    @ComponentImport
    private I18nResolver i18nResolver;
    @ComponentImport
    private final UserManager userManager;
    private Auth2FAService auth2FAService;

    @Inject
    public UsernameValidation(I18nResolver i18nResolver,
                              @Qualifier("userManager") UserManager userManager, Auth2FAService auth2FAService) {
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        this.auth2FAService = auth2FAService;

    }

    @Override
    public ValidationResult validate(UsernameDTO username) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (StringUtils.isBlank(username.getUsername())) {
            validationResult.addError("auth.text.user-auth-empty-field");
            return validationResult;
        }
        UserProfile userProfile = userManager.getUserProfile(username.getUsername());
        if (Objects.isNull(userProfile)){
            validationResult.addError("auth.text.user-auth-deleted-error");
            return validationResult;
        }
        // A null wrapper means no two-factor data is held for this user key. No early return is
        // needed because this is the last check.
        Auth2FACacheWrapper auth2FA = auth2FAService.getWrappedEntityByUserKey(userProfile.getUserKey());
        if(Objects.isNull(auth2FA)){
            validationResult.addError("auth.text.user-auth-not-exist");
        }
        return validationResult;
    }
}
