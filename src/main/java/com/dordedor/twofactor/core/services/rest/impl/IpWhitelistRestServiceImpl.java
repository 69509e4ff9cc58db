/*
 * Exposes admin endpoints that add and delete IP whitelist filters. Each request passes a fixed
 * chain of checks in order: the XSRF token first, then admin rights on the session, and for
 * additions the filter payload itself. The first failing check ends the request. An accepted
 * addition is stored through IpFilterService, converted back to a DTO and returned as JSON, while
 * a deletion removes a filter by id and returns an empty success. The JSON mapper and the
 * ok/badRequest response helpers are not declared in this class and come from the implemented
 * interface.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.model.entities.IpFilter;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.rest.IpWhitelistRestService;
import com.dordedor.twofactor.core.validation.AdminPermittedValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.fasterxml.jackson.core.JsonProcessingException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Named
@Slf4j
public class IpWhitelistRestServiceImpl implements IpWhitelistRestService {

    private Validator<IpFilterDTO> whitelistValidator;
    private IpFilterService ipFilterService;
    private DoForwardConverter<IpFilter, IpFilterDTO> ipFilterConverter;
    private AdminPermittedValidation adminPermittedValidation;
    private final XsrfTokenValidator xsrfTokenValidator;


    @Inject
    public IpWhitelistRestServiceImpl(Validator<IpFilterDTO> whitelistValidator, IpFilterService ipFilterService,
            DoForwardConverter<IpFilter, IpFilterDTO> ipFilterConverter,
            AdminPermittedValidation adminPermittedValidation, XsrfTokenValidator xsrfTokenValidator) {
        this.whitelistValidator = whitelistValidator;
        this.ipFilterService = ipFilterService;
        this.ipFilterConverter = ipFilterConverter;
        this.adminPermittedValidation = adminPermittedValidation;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    @Override
    public Response add(HttpServletRequest request, HttpServletResponse response, IpFilterDTO ipFilterDTO) {
        // A failed XSRF check is answered through getNotFoundValidationResponse, unlike the later
        // checks, which return their errors as a bad request.
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = adminPermittedValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // Payload checks come last, so their errors reach only callers who passed both the token
        // check and the admin check.
        validationResult = whitelistValidator.validate(ipFilterDTO);
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // The stored entity, not the incoming DTO, is converted and returned, so the response
        // reflects whatever the service set on it.
        IpFilter newIpFilter = ipFilterService.add(ipFilterDTO);

        try {
            return ok(mapper.writeValueAsString(ipFilterConverter.doForward(newIpFilter)));
        } catch (JsonProcessingException e) {
            log.error("Can't convert IpFilterDTO to JSON", e);
        }

        // Reached only when serialisation fails; the filter has already been stored by then, so
        // this bad request does not mean the add was undone.
        return badRequest();
    }

    @Override
    public Response delete(HttpServletRequest request, HttpServletResponse response, IpFilterDTO ipFilterDTO) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = adminPermittedValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // Deletion reads only the id from the DTO and ignores every other field of the payload.
        ipFilterService.deleteById(ipFilterDTO.getId());

        return ok();
    }

    /**
     * Serialises the validator's error collection into a bad-request body; if that serialisation
     * fails, the error is logged and an empty bad request is sent instead.
     */
    private Response getBadValidationResponse(ValidationResult validationResult) {
        try {
            return badRequest(mapper.writeValueAsString(validationResult.getErrors()));
        } catch (JsonProcessingException e) {
            log.error("Can't convert errors to JSON", e);
        }
        return badRequest();
    }
}
