/*
 * A Confluence-side AuthFilterManager that adds no behaviour; it hands the injected 2FA core
 * context straight to the parent constructor.
 */
package com.dordedor.confluence.authplugin.security;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.security.AuthFilterManager;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ConfluenceAuthFilterManager extends AuthFilterManager {

    @Inject
    public ConfluenceAuthFilterManager(Plugin2FACoreContext pluginContext) {
        super(pluginContext);
    }

}
