/*
 * Checks a request's XSRF token. The ConfigurationMapper.ATL_TOKEN request parameter must equal
 * the token that XsrfTokenService.generatedToken returns for the same request and response; if it
 * does not, one localized error is added.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.model.ConfigurationMapper;
import com.dordedor.twofactor.core.services.XsrfTokenService;
import com.dordedor.twofactor.core.validation.core.MultiValidator;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class XsrfTokenValidator implements MultiValidator<HttpServletRequest, HttpServletResponse> {

    @ComponentImport
    private I18nResolver i18nResolver;
    private final XsrfTokenService xsrfTokenService;

    @Inject
    public XsrfTokenValidator(I18nResolver i18nResolver, XsrfTokenService xsrfTokenService) {
        this.i18nResolver = i18nResolver;
        this.xsrfTokenService = xsrfTokenService;
    }

    @Override
    public ValidationResult validate(HttpServletRequest request, HttpServletResponse response) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        String token = request.getParameter(ConfigurationMapper.ATL_TOKEN);
        // A missing parameter short-circuits before the service is called. Otherwise equals runs
        // on the service's token, so a wrong or empty parameter gets the same error as a missing
        // one.
        if (Objects.isNull(token) || !xsrfTokenService.generatedToken(request, response).equals(token)) {
            validationResult.addError("auth.text.error-xsrf");
        }
        return validationResult;
    }
}
