/*
 * Answers the core's version question for Confluence with a constant: isAuiDialogOld returns true
 * on every call, with no version check.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.services.VersionService;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ConfluenceVersionService implements VersionService {

    private static Logger log = LoggerFactory.getLogger(ConfluenceVersionService.class);

    @Override
    public boolean isAuiDialogOld() {
        return true;
    }
}
