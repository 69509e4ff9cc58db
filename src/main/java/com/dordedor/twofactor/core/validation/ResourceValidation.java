/*
 * Declares the predicate type over HTTP method and normalized URL that HttpResourceUrlValidation
 * tests requests with.
 */
package com.dordedor.twofactor.core.validation;

import java.util.function.BiPredicate;

interface ResourceValidation extends BiPredicate<String, String> { }
