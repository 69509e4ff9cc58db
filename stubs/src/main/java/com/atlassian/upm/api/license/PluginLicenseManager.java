// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** none() when the plug-in has no licence. */
    Option<PluginLicense> getLicense();
}
