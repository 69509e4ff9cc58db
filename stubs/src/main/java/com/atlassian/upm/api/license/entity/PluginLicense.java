// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    /** some(description) when the licence is not valid, none() when it is. */
    Option<String> getError();
}
