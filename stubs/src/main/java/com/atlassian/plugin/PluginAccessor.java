// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.plugin;

public interface PluginAccessor {
    boolean isPluginEnabled(String pluginKey);
}
