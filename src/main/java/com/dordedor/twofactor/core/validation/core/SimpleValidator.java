/*
 * Contract for validators that check state without taking any argument.
 */
package com.dordedor.twofactor.core.validation.core;

public interface SimpleValidator {
    ValidationResult validate();
}
