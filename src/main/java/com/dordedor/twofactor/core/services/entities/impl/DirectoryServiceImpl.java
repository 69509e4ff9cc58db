/*
 * Checks directory membership for a user, but always returns false for any input.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import javax.inject.Named;

@Named
public class DirectoryServiceImpl {

    public boolean isUserInDirectories(final String username, final String[] directories) {
        return false;
    }
}
