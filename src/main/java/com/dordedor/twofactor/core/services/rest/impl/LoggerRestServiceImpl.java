/*
 * Serves the admin log viewer: a paged and filtered listing, bulk deletion of logs selected by a
 * LoggerDate value, and export of the filtered logs as a downloadable file. Listing and deletion
 * check the XSRF token first and then admin rights on the session. Export checks only admin
 * rights, and its signature has no response argument. Log data is read and removed through
 * LoggerService, while ExportService turns a list of log DTOs into bytes and builds the download
 * file name. Response bodies go through the interface's shared JSON mapper and its ok/badRequest
 * helpers.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.PaginationWrapper;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionFilterDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.logger.LoggerDateDTO;
import com.dordedor.twofactor.core.model.LoggerDate;
import com.dordedor.twofactor.core.services.LoggerService;
import com.dordedor.twofactor.core.services.export.ExportService;
import com.dordedor.twofactor.core.services.rest.LoggerRestService;
import com.dordedor.twofactor.core.validation.AdminPermittedValidation;
import com.dordedor.twofactor.core.validation.XsrfTokenValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Named
@Component
public class LoggerRestServiceImpl implements LoggerRestService {

    private final LoggerService loggerService;
    private final AdminPermittedValidation adminPermittedValidation;
    private final Validator<LoggerDateDTO> loggerDateDTOValidator;
    private final ExportService exportService;
    private final XsrfTokenValidator xsrfTokenValidator;
    /**
     * The logger is named after the LoggerRestService interface, so entries from this class appear
     * under that name and not under the implementation's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerRestService.class);

    @Inject
    public LoggerRestServiceImpl(LoggerService loggerService, AdminPermittedValidation adminPermittedValidation,
            Validator<LoggerDateDTO> loggerDateDTOValidator, ExportService exportService,
            XsrfTokenValidator xsrfTokenValidator) {
        this.loggerService = loggerService;
        this.adminPermittedValidation = adminPermittedValidation;
        this.loggerDateDTOValidator = loggerDateDTOValidator;
        this.exportService = exportService;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    @Override
    public Response getPage(HttpServletRequest request, HttpServletResponse response, LogActionFilterDTO filterDTO) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = adminPermittedValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // The whole PaginationWrapper is serialised, not just its list, so the client receives
        // every field it holds alongside the page of entries.
        PaginationWrapper<LogActionDTO> page = loggerService.getPage(filterDTO);
        try {
            return ok(mapper.writeValueAsString(page));
        } catch (JsonProcessingException e) {
            logger.error("Can't convert PaginationWrapper to JSON", e);
        }
        // Reached only when Jackson cannot serialise the page; the failure is logged and the
        // client gets an empty bad request.
        return badRequest();
    }

    @Override
    public Response deleteLogs(HttpServletRequest request, HttpServletResponse response, LoggerDateDTO loggerDateDTO) {
        ValidationResult validationResult = xsrfTokenValidator.validate(request, response);
        if (validationResult.hasErrors()) {
            return getNotFoundValidationResponse(validationResult);
        }

        validationResult = adminPermittedValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }
        // Validating the DTO here, before the valueOf call below, keeps unchecked text from
        // reaching the LoggerDate conversion.
        validationResult = loggerDateDTOValidator.validate(loggerDateDTO);
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // The DTO's string is turned into a LoggerDate by name, and the service deletes by that
        // value; the reply is an empty success regardless of how many entries were removed.
        loggerService.deleteLogs(LoggerDate.valueOf(loggerDateDTO.getLoggerDate()));

        return ok();
    }

    @Override
    public Response exportLogs(HttpServletRequest request, LogActionFilterDTO filterDTO, String type) {
        ValidationResult validationResult = adminPermittedValidation.validate(request.getSession());
        if (validationResult.hasErrors()) {
            return getBadValidationResponse(validationResult);
        }

        // Unlike getPage, this fetches every log that matches the filter, with no paging, so the
        // full list and the exported bytes are held in memory together.
        List<LogActionDTO> logs = loggerService.getAllLogs(filterDTO);
        // The type string is handed to ExportService to produce the bytes. It is passed again to
        // generateFileName, together with the filter and the row count.
        ByteArrayOutputStream output = exportService.export(logs, type);

        // The bytes go out as a generic binary stream with an attachment disposition, so browsers
        // save the file rather than display it; the generated name is wrapped in double quotes.
        return Response.ok(output.toByteArray(), MediaType.APPLICATION_OCTET_STREAM).header("Content-Disposition",
                "attachment; filename=\"" + exportService.generateFileName(filterDTO, logs.size(), type) + "\"")
                .build();
    }

    /**
     * Same error handling as the other endpoints: validator errors become a JSON bad-request body,
     * falling back to an empty bad request if they cannot be serialised.
     */
    private Response getBadValidationResponse(ValidationResult validationResult) {
        try {
            return badRequest(mapper.writeValueAsString(validationResult.getErrors()));
        } catch (JsonProcessingException e) {
            logger.error("Can't convert errors to JSON", e);
        }
        return badRequest();
    }
}
