/*
 * Validates a bulk reset request. A type must be given, and each of the two group-based types
 * needs a non-empty list. The method returns at the first failure, so the result carries at most
 * one key; any other non-blank type passes.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.model.ConfigurationMapper;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Named
@Component
public class BulkResetValidation implements Validator<BulkResetDTO> {

    @ComponentImport
    private final I18nResolver i18nResolver;

    @Inject
    public BulkResetValidation(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public ValidationResult validate(BulkResetDTO bulkResetDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        // isBlank covers null, empty and whitespace-only types, and returning here keeps the
        // equals calls below from running on a null type.
        if (StringUtils.isBlank(bulkResetDTO.getType())) {
            validationResult.addError("auth.text.bulk-reset-empty-field");
            return validationResult;
            }
            if ((bulkResetDTO.getType().equals(ConfigurationMapper.BULK_RESET_GROUPS) && (Objects.isNull(bulkResetDTO.getGroups()) || bulkResetDTO.getGroups().length == 0))){
                validationResult.addError("auth.text.error-bulk-reset-zero-groups");
                return validationResult;
            }
            // The all-except type is checked against getExpectGroups, not getGroups, so a request
            // of that type with only getGroups filled fails here.
            if ((bulkResetDTO.getType().equals(ConfigurationMapper.BULK_RESET_ALL_EXCEPT_GROUPS_LIST) && (Objects.isNull(bulkResetDTO.getExpectGroups()) || bulkResetDTO.getExpectGroups().length == 0))){
                validationResult.addError("auth.text.error-bulk-reset-except-zero-groups");
                return validationResult;
            }


        return validationResult;
    }

}
