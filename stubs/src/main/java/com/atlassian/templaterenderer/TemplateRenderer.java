// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Writer writer) throws IOException;

    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
