/*
 * Checks that the string in a LoggerDateDTO names a LoggerDate value, adding a wrong-type error
 * key to the result when it does not.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LoggerDateDTO;
import com.dordedor.twofactor.core.model.LoggerDate;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.stereotype.Component;

@Named
@Component
public class LoggerDateValidation implements Validator<LoggerDateDTO> {

    @ComponentImport
    private I18nResolver i18nResolver;

    @Inject
    public LoggerDateValidation(I18nResolver
                                  i18nResolver ) {
        this.i18nResolver = i18nResolver;

    }

    @Override
    public ValidationResult validate(LoggerDateDTO loggerDateDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        try {
            // The converted value is discarded; the call is made only to see whether valueOf
            // rejects the string with IllegalArgumentException, and any other exception propagates
            // to the caller.
            LoggerDate.valueOf(loggerDateDTO.getLoggerDate());
        } catch (IllegalArgumentException ex) {
            validationResult.addError("auth.text.action.type.wrong");
        }
        return validationResult;
    }
}
