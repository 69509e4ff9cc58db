// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
