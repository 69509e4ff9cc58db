/*
 * Registers an injectable AtlassianPlatformManager that declares no members of its own.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.services.AtlassianPlatformManager;

import javax.inject.Named;

@Named
public class AtlassianPlatformManagerBean implements AtlassianPlatformManager {
}
