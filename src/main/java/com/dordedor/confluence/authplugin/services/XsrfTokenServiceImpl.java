/*
 * Produces XSRF tokens for the core by passing each request to a single SimpleXsrfTokenGenerator
 * held by this bean; the token is generated from the request alone.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.services.XsrfTokenService;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class XsrfTokenServiceImpl implements XsrfTokenService {

    /**
     * Created once with the bean and shared by every call.
     */
    private final SimpleXsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();

    @Override
    public String generatedToken(HttpServletRequest httpServletRequest, HttpServletResponse response) {
        return xsrfTokenGenerator.generateToken(httpServletRequest);
    }
}
