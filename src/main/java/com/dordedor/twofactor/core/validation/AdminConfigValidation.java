/*
 * Validates the admin configuration form held in a ConfigDTO and gathers every problem into one
 * ValidationResult as message keys. validate reads the raw form strings and arrays, then runs
 * seven independent checks in turn: TOTP settings, remember-me, forced groups, brute-force
 * lockout, IP whitelist, permissions and limitation. Each check adds keys to the same result, and
 * none stops the others. IP entries are delegated to the injected whitelist validator.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.model.ConfigurationMapper;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

@Named
public class AdminConfigValidation implements Validator<ConfigDTO> {
    @ComponentImport
    private final I18nResolver i18nResolver;
    /**
     * Validates one whitelist entry at a time; its errors are copied into the config result.
     */
    private Validator<IpFilterDTO> whitelistValidator;

    @Inject
    public AdminConfigValidation(I18nResolver i18nResolver, Validator<IpFilterDTO> whitelistValidator) {

        this.i18nResolver = i18nResolver;
        this.whitelistValidator = whitelistValidator;
    }

    @Override
    public ValidationResult validate(ConfigDTO configDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);

        String label = configDTO.getAuthLabel();
        String keySize = configDTO.getAuthKeySize();
        String timeStep = configDTO.getAuthTimeStep();
        String forceType = configDTO.getAuthForceType();
        String expireHoursRememberMeString = configDTO.getRememberMeExpireHours();
        String[] groupsList = configDTO.getAuthForceGroupsList();
        String[] exceptGroupsList = configDTO.getAuthForceAllExceptGroupsList();
        // These flags count as on whenever the DTO field is non-null, whatever its value; the
        // numeric settings of a disabled feature are not checked.
        boolean isRememberMeEnabled = Objects.nonNull(configDTO.getAuthRememberMeEnable());
        boolean isBruteForceEnabled = Objects.nonNull(configDTO.getAuthBruteForceEnable());
        String numberAttemptsString = configDTO.getNumberAttempts();
        String lockoutPeriodString = configDTO.getLockoutPeriod();

        // totp
        validateTotp(validationResult, label, keySize, timeStep);

        // remember me
        validateRememberMe(validationResult, expireHoursRememberMeString, isRememberMeEnabled);

        // force
        validateForce(validationResult, forceType, groupsList, exceptGroupsList);

        //brute-force
        validateBruteForce(validationResult, isBruteForceEnabled, numberAttemptsString, lockoutPeriodString);

        // ip filter
        validateIpWhiteList(validationResult, configDTO.getWhitelistNameSetting(), configDTO.getWhitelistIpSetting(), configDTO.getWhitelistIpConfig());

        //permissions
        validatePermission(validationResult, configDTO.getAuthPermissionType(), configDTO.getAuthPermissionGroupsList(), configDTO.getAuthPermissionUsersList());

        //limitation
        validateLimitation(validationResult, configDTO.getPermissionLimitationType(), configDTO.getLimitationGroupsList(), configDTO.getLimitationUsersList());

        return validationResult;

    }

    /**
     * Blank or under 3 characters, and over 254 characters, give separate label keys; a null label
     * hits only the first. Key size must parse as an int in 1..254 and time step as an int in
     * 1..3600. A null or non-numeric value gets the same key as zero or below: "300" as key size
     * gives the wrong-size key, while "0" or "abc" gives the plain keysize key.
     */
    private void validateTotp(ValidationResult validationResult, String label, String keySize, String timeStep) {
        if (StringUtils.isBlank(label) || label.length() < 3) {
            validationResult.addError("auth.text.error-admin-config-label");
        }
        if (label != null && label.length() > 254) {
            validationResult.addError("auth.text.error-admin-config-label-wrong-size");
        }

        try {
            int size = Integer.parseInt(keySize);
            if (size > 254) {
                validationResult.addError("auth.text.error-admin-config-keysize-wrong-size");
            }
            if (size <= 0) {
                validationResult.addError("auth.text.error-admin-config-keysize");
            }
        } catch (NumberFormatException e) {
            validationResult.addError("auth.text.error-admin-config-keysize");
        }

        try {
            int step = Integer.parseInt(timeStep);
            if (step > 3600) {
                validationResult.addError("auth.text.error-admin-config-timestep-wrong-size");
            }
            if (step <= 0) {
                validationResult.addError("auth.text.error-admin-config-timestep");
            }
        } catch (NumberFormatException e) {
            validationResult.addError("auth.text.error-admin-config-timestep");
        }

    }

    /**
     * Only with remember-me on, the hour count must be a positive int; zero, negatives, null and
     * non-numeric text all give the same key.
     */
    private void validateRememberMe(ValidationResult validationResult, String expireHoursRememberMeString, boolean isRememberMeEnabled) {
        if (isRememberMeEnabled) {
            try {
            int rememberMeExpireHours = Integer.parseInt(expireHoursRememberMeString);
            if (rememberMeExpireHours <= 0) {
                validationResult.addError("auth.text.error-admin-config-expire-remember-me");
            }

        } catch (NumberFormatException e) {
            validationResult.addError("auth.text.error-admin-config-expire-remember-me");
        }

    }
    }

    /**
     * forceType must be non-null because equals is called on it. The groups type needs at least
     * one group and the all-except type at least one excepted group; any other type needs neither
     * list.
     */
    private void validateForce(ValidationResult validationResult, String forceType, String[] groupsList, String[] exceptGroupsList){

        if (forceType.equals(ConfigurationMapper.FORCE_GROUPS) && (Objects.isNull(groupsList) || groupsList.length == 0)){
            validationResult.addError("auth.text.error-admin-config-zero-groups");
        }

        if (forceType.equals(ConfigurationMapper.FORCE_ALL_EXCEPT_GROUPS) && (Objects.isNull(exceptGroupsList) || exceptGroupsList.length == 0)){
            validationResult.addError("auth.text.error-admin-config-except-zero-groups");
        }
    }
    /**
     * Attempts and lockout period are parsed separately, so one request can get both keys; each
     * must be a positive int.
     */
    private void validateBruteForce(ValidationResult validationResult, boolean isBruteForceEnabled, String numberAttemptsString, String lockoutPeriodString) {

            if (isBruteForceEnabled){
                int numberAttempts;
                int lockoutPeriod;
                try {
                    numberAttempts = Integer.parseInt(numberAttemptsString);
                    if (numberAttempts <= 0) {
                        validationResult.addError("auth.text.error-admin-config-number-of-attempts");
                    }
                } catch (NumberFormatException e) {
                    validationResult.addError("auth.text.error-admin-config-number-of-attempts");
                }

                try {
                    lockoutPeriod = Integer.parseInt(lockoutPeriodString);
                    if (lockoutPeriod <= 0) {
                        validationResult.addError("auth.text.error-admin-config-lockout-period");
                    }
                } catch (NumberFormatException e) {
                    validationResult.addError("auth.text.error-admin-config-lockout-period");
                }
            }
    }


    /**
     * Nothing is checked unless all three arrays are present. The loop runs over filterIps and
     * reads the same index from the other two arrays, so those arrays must be at least as long as
     * filterIps.
     */
    private void validateIpWhiteList(ValidationResult validationResult, String[] filterNames, String[] filterIps, Boolean[] filterLocalSet) {
        if (Objects.isNull(filterNames) || Objects.isNull(filterIps) || Objects.isNull(filterLocalSet)) return;
        for (int i = 0; i < filterIps.length; i++) {
            ValidationResult validationIp = whitelistValidator.validate(IpFilterDTO.builder()
                    .ipName(filterNames[i])
                    .ipConfig(filterIps[i])
                    .local(filterLocalSet[i])
                    .build());
            if (validationIp.hasErrors()) {
                validationResult.addErrors(validationIp.getErrors());
                // Stops at the first failing entry, so only that entry's errors are reported.
                return;
            }
        }
    }
    /**
     * permissionType must be non-null. The groups type needs at least one group, and the users
     * type at least one user.
     */
    private void validatePermission(ValidationResult validationResult, String permissionType, String[] permissionGroups, String[] permissionUsers) {
        if (permissionType.equals(ConfigurationMapper.PERMISSION_GROUPS) && (Objects.isNull(permissionGroups) || permissionGroups.length == 0)) {
            validationResult.addError("auth.text.error-admin-config-zero-permission-groups");
        }
        if (permissionType.equals(ConfigurationMapper.PERMISSION_USERS) && (Objects.isNull(permissionUsers) || permissionUsers.length == 0)){
            validationResult.addError("auth.text.error-admin-config-except-zero-permission-users");
        }
    }

    /**
     * Same pattern as validatePermission, applied to the limitation type with its own lists and
     * error keys.
     */
    private void validateLimitation(ValidationResult validationResult, String permissionType, String[] permissionGroups, String[] permissionUsers) {
        if (permissionType.equals(ConfigurationMapper.LIMITATION_GROUPS) && (Objects.isNull(permissionGroups) || permissionGroups.length == 0)) {
            validationResult.addError("auth.text.error-admin-config-zero-limitation-groups");
        }
        if (permissionType.equals(ConfigurationMapper.LIMITATION_USERS) && (Objects.isNull(permissionUsers) || permissionUsers.length == 0)){
            validationResult.addError("auth.text.error-admin-config-except-zero-limitation-users");
        }
    }

}
