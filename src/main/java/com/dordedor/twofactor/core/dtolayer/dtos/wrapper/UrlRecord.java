/*
 * Keeps a URL part and, when a base URL is given, the full URL joined from both. It tests whether
 * a source string contains or starts with either form.
 */
package com.dordedor.twofactor.core.dtolayer.dtos.wrapper;

import com.dordedor.twofactor.core.utils.UrlUtils;

import java.util.Objects;

public class UrlRecord {

    private final String rawUrl;
    private final String urlPart;

    /**
     * rawUrl stays null here, and String.contains and startsWith throw NullPointerException on a
     * null argument, so only the part checks apply to such a record.
     */
    public UrlRecord(String urlPart) {
        this.rawUrl = null;
        this.urlPart = urlPart;
    }

    public UrlRecord(String baseUrl, String urlPart) {
        this.rawUrl = UrlUtils.concatenateUrlParts(baseUrl, urlPart);
        this.urlPart = urlPart;
    }

    public boolean containsRawUrlInSource(String source) {
        return source.contains(rawUrl);
    }

    public boolean startsWithRawUrlInSource(String source) {
        return source.startsWith(rawUrl);
    }

    public boolean containsUrlPartInSource(String source) {
        return source.contains(urlPart);
    }

    public boolean startsWithPartInSource(String source) {
        return source.startsWith(urlPart);
    }

    /**
     * @return Полный url, если он был собран из базового url, иначе переданная часть url.
     */
    public String getUrl() {
        return Objects.nonNull(rawUrl) ? rawUrl : urlPart;
    }

}
