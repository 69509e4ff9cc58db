/*
 * Licence and admin queries, a settable system-admin flag, and deletion of all stored data.
 */
package com.dordedor.twofactor.core.services;

public interface PluginInfoService {
    boolean isPluginLicensed();
    boolean isAdministrator();
    void deleteAllData();
    void setIsSystemAdmin(boolean systemAdmin);
    boolean isSystemAdmin();
}
