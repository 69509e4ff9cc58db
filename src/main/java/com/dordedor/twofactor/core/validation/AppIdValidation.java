/*
 * Checks an app id URL. It must contain a colon, plain http is refused unless the host is
 * localhost, and an https URL must name a domain rather than an IP address. The checks form one
 * else-if chain, so each call adds at most one key.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.utils.UrlUtils;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.net.InetAddresses;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AppIdValidation implements Validator<String> {

    @ComponentImport
    private I18nResolver i18nResolver;

    @Inject
    public AppIdValidation(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public ValidationResult validate(String appId) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);
        if (!appId.contains(":")) {
            validationResult.addError("auth.text.error-not-valid-url");
        } else if (appId.startsWith("http:") && !"localhost".equals(UrlUtils.getDomain(appId))) {
            validationResult.addError("auth.text.error-https");
        } else if (appId.startsWith("https://")) {
            try {
                URI url = new URI(appId);
                if (isIpAddress(url)) {
                    validationResult.addError("auth.text.error-ip-instead-of-domain");
                }
            } catch (URISyntaxException e) {
                validationResult.addError("auth.text.error-ip-instead-of-domain");
            }
        }
        return validationResult;
    }

    private boolean isIpAddress(URI url) {
        return InetAddresses.isInetAddress(url.getAuthority()) || (url.getHost() != null && InetAddresses.isInetAddress(url.getHost()));
    }
}
