/*
 * Contract for validators that check a single value of type T.
 */
package com.dordedor.twofactor.core.validation.core;

public interface Validator<T> {
    ValidationResult validate(T t);
}
