/*
 * Contract for validators that need two inputs, such as a request and a response.
 */
package com.dordedor.twofactor.core.validation.core;

public interface MultiValidator<T, K> {
    ValidationResult validate(T t, K k);
}
