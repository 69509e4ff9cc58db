/*
 * Builds the error text shown to mobile clients by rendering one Velocity template with a small
 * context map. Each public method puts a different flag (locked, wrongCode, forced) plus optional
 * details into a fresh map, and getTemplateAsString renders it into a string.
 */
package com.dordedor.twofactor.core.services.servlets.impl;

import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.servlets.MobileService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Named
public class MobileServiceImpl implements MobileService {
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    private final ConfigurationService configurationService;
    /**
     * Single template shared by all error methods; only the keys put into the context differ
     * between calls.
     */
    private static final String MOBILE_ERROR_TEMPLATE = "/templates/user/mobile/errors.vm";

    @Inject
    public MobileServiceImpl(TemplateRenderer templateRenderer, ConfigurationService configurationService) {
        this.templateRenderer = templateRenderer;
        this.configurationService = configurationService;
    }


    @Override
    public String doGetLockedError() {
        Map<String, Object> context = new HashMap<>();
        context.put("locked", true);
        // The lockout period is read from configuration on each call, so a changed setting appears
        // in the next rendered error.
        context.put("lockedTime", configurationService.getLockoutPeriod());
        return getTemplateAsString(context);
    }

    @Override
    public String doGetWrongCodeError(String text) {
        Map<String, Object> context = new HashMap<>();
        context.put("wrongCode", true);
        context.put("wrongCodeText", text);
        return getTemplateAsString(context);
    }

    @Override
    public String doGetWrongCodeError() {
        Map<String, Object> context = new HashMap<>();
        context.put("wrongCode", true);
        return getTemplateAsString(context);
    }

    @Override
    public String doGetForcedError() {
        Map<String, Object> context = new HashMap<>();
        context.put("forced", true);
        return getTemplateAsString(context);
    }

    /**
     * A rendering IOException is logged and swallowed; the caller gets whatever was written before
     * the failure, possibly an empty string.
     */
    private String getTemplateAsString(Map<String, Object> context) {
        Writer writer = new StringWriter();
        try {
            templateRenderer.render(MOBILE_ERROR_TEMPLATE, context, writer);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return writer.toString();
    }
}
