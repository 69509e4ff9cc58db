// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    /** Null when the key is not set. */
    Object get(String key);

    /** Stores the value and returns the previous one. */
    Object put(String key, Object value);
}
