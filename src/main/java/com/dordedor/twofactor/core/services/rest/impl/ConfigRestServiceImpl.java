/*
 * Implements the admin configuration endpoints. Each request must first pass the XSRF token check
 * and then the admin check on its session. Only then does resetToDefault delete the plugin's
 * stored data, or saveConfigurations validate the ConfigDTO and pass it to ConfigurationService. A
 * failed XSRF check answers 404 with the first error's message, while failed admin or DTO checks
 * answer 400 with all errors serialized to a JSON string. Nothing is deleted or saved unless every
 * check passes.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.ConfigDTO;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.PluginInfoService;
import com.dordedor.twofactor.core.services.rest.ConfigRestService;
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
public class ConfigRestServiceImpl implements ConfigRestService {

    private static final String CHECKED_VALUE = "true";


    private Validator<ConfigDTO> configDTOValidator;

    private AdminPermittedValidation adminPermittedValidation;
    private final ConfigurationService configurationService;
    private final PluginInfoService pluginInfoService;
    private final XsrfTokenValidator xsrfTokenValidator;

    @Inject
    public ConfigRestServiceImpl(Validator<ConfigDTO> configDTOValidator,
                                 AdminPermittedValidation adminPermittedValidation, ConfigurationService configurationService,
                                 PluginInfoService pluginInfoService, XsrfTokenValidator xsrfTokenValidator) {
        this.configDTOValidator = configDTOValidator;
        this.adminPermittedValidation = adminPermittedValidation;
        this.configurationService = configurationService;
        this.pluginInfoService = pluginInfoService;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    @Override
    public Response resetToDefault(HttpServletRequest httpServletRequest, HttpServletResponse response) {
        // The XSRF check runs first and returns early, so a request failing both it and the admin
        // check gets 404, not 400.
        ValidationResult validationResult = xsrfTokenValidator.validate(httpServletRequest, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = adminPermittedValidation.validate(httpServletRequest.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        // Deletion runs only after both checks succeed, and the reply is a bare 200 that says
        // nothing about what was removed.
        pluginInfoService.deleteAllData();
        return ok();
    }

    @Override
    public Response saveConfigurations(HttpServletRequest httpServletRequest, HttpServletResponse response, ConfigDTO configDTO) {
        ValidationResult validationResult = xsrfTokenValidator.validate(httpServletRequest, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = adminPermittedValidation.validate(httpServletRequest.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // Body validation comes after both permission checks, so a caller failing either of them
        // never receives field-level errors about the DTO.
        validationResult = configDTOValidator.validate(configDTO);
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        configurationService.saveAdminConfiguration(configDTO);
        return ok();
    }

    /**
     * Writes the whole error list with the shared mapper into a string body; if Jackson cannot
     * write it, the exception is logged and a bare 400 is returned, so the status is 400 either
     * way.
     */
    private Response getBadValidationResponse(ValidationResult validationResult) {
        try {
            return badRequest(mapper.writeValueAsString(validationResult.getErrors()));
        } catch (JsonProcessingException e) {
            log.error("Can't convert errors to JSON", e);
            return badRequest();
        }
    }

}
