/*
 * Tells whether an HTTP request targets a plugin web resource by testing its method and normalized
 * URI against a fixed list of predicates, returning true at the first match.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.utils.UrlUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
public class HttpResourceUrlValidation {

    private final ResourceValidation[] validationSequence;

    @Inject
    public HttpResourceUrlValidation(final Plugin2FACoreContext pluginContext) {
        // A POST matches only when the URL equals the web-resource path exactly, while a GET
        // matches when the URL merely contains the default resource path; both paths are read from
        // the context on each test, not once here.
        validationSequence = new ResourceValidation[] {
                (method, url) -> method.equals("POST") && url.equals(pluginContext.getWrmResources()),
                (method, url) -> method.equals("GET") && url.contains(pluginContext.getDefaultResourcePath())
        };
    }

    public boolean isResourceRequest(HttpServletRequest request) {
        String method = request.getMethod();
        String url = UrlUtils.normalizeURL(request.getRequestURI());
        for (ResourceValidation validation : validationSequence) {
            if (validation.test(method, url)) {
                return true;
            }
        }

        return false;
    }
}
