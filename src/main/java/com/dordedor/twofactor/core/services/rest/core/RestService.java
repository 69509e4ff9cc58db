/*
 * Gives the REST services that extend it one shared Jackson ObjectMapper and default methods that
 * build JAX-RS responses. The 400 helpers send no body, a string or a list of validation errors,
 * and the 404 helper sends a string. The 200 helpers send nothing, a string, a boolean, a page
 * wrapper or a list. Implementations return these directly from their endpoints.
 */
package com.dordedor.twofactor.core.services.rest.core;

import com.dordedor.twofactor.core.dtolayer.dtos.PaginationWrapper;
import com.dordedor.twofactor.core.validation.core.ValidationError;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import javax.ws.rs.core.Response;

@Transactional
public interface RestService {

    /**
     * A field declared in an interface is implicitly public static final, so every implementing
     * class shares this single ObjectMapper, which Jackson allows across threads once configured.
     */
    ObjectMapper mapper = new ObjectMapper();

    default Response badRequest() {
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    default Response badRequest(String value) {
        return Response.status(Response.Status.BAD_REQUEST).entity(value).build();
    }

    default Response badRequest(List<ValidationError> errors) {
        return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
    }

    default Response notFoundRequest(String value) {
        return Response.status(Response.Status.NOT_FOUND).entity(value).build();
    }

    default Response ok(String value) {
        return Response.ok(value).build();
    }

    default Response ok(boolean value) {
        return Response.ok(value).build();
    }

    default Response ok(PaginationWrapper<?> value) {
        return Response.ok(value).build();
    }

    default Response ok(List<?> values) {
        return Response.ok(values).entity(values).build();
    }

    default Response ok() {
        return Response.ok().build();
    }


    /**
     * Returns 404 with only the first error's getErrorCodeMessage, so any further errors are
     * dropped; get(0) needs a non-empty list, and callers reach it only after hasErrors() is true.
     */
    default Response getNotFoundValidationResponse(ValidationResult validationResult) {
        return notFoundRequest(validationResult.getErrors().get(0).getErrorCodeMessage());
    }

}
