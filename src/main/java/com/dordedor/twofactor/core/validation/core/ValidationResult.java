/*
 * Collects ValidationError entries produced by validators. Each addError call resolves the given
 * code to localized text through the I18nResolver captured at init, and hasErrors reports whether
 * any error has been added.
 */
package com.dordedor.twofactor.core.validation.core;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

   private I18nResolver i18nResolver;
   private List<ValidationError> errors = new ArrayList<>();

    private ValidationResult(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public static ValidationResult init(I18nResolver i18nResolver){
        return new ValidationResult(i18nResolver);
    }

    public boolean hasErrors(){
        return errors.size() > 0;
    }
    public void addError(String code) {
        errors.add(ValidationError.initError(code,i18nResolver.getText(code)));
    }

    /**
     * Appends errors that are already built, with no further message lookup, so one result can
     * take in another's errors without resolving them again.
     */
    public void addErrors(List<ValidationError> errors) {
        this.errors.addAll(errors);
    }

    public void addError(String code,String message) {
        errors.add(ValidationError.initError(code,i18nResolver.getText(code),message));
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
