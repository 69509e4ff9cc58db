/*
 * Platform flags that by default report no service desk and searching by email supported.
 */
package com.dordedor.twofactor.core.services;

public interface AtlassianPlatformManager {
    default boolean isJiraServiceDeskEnabled() { return false; }
    default boolean isSupportSearchingByEmail() { return true; }
}
