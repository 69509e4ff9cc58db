/*
 * Rebuilds the outward-facing address of a request in getTargetURL. It picks a rewritten form of
 * the request URL, collapses "../" segments through normalizeURL and normalize, re-adds the query
 * string unless it was folded into the path, and percent-encodes the result. The remaining public
 * methods are standalone helpers for hosts, paths and joining URL parts.
 */
package com.dordedor.twofactor.core.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UrlUtils {

    /**
     * Transforms given url into normalized form.
     *
     * @param url to clear
     * @return normalized copy
     */
    public static String normalizeURL(String url) {
        if (url.startsWith("http")) {
            try {
                URL urlObj = new URL(url);
                return urlObj.getProtocol()
                        + "://"
                        + urlObj.getHost()
                        + (urlObj.getPort() == -1 ? "" : (":" + urlObj.getPort()))
                        + normalize(urlObj.getPath() + (Objects.isNull(urlObj.getQuery()) ? "" : ("?" + urlObj.getQuery())));
            } catch (MalformedURLException e) {
                return "";
            }
        }
        return normalize(url);
    }

    /**
     * Splits on "../" and lets each later piece replace the last segment of what has been built so
     * far: "/a/b/../c" splits into "/a/b/" and "c", the slash before "b" sits at index 2, and the
     * result is "/a/c". A piece starting with a dot adds two to count, and a start ending in a dot
     * adds one; while count is non-zero, a piece is skipped and count drops by one. Input with no
     * "../" returns unchanged.
     */
    private static String normalize(String url) {
        String[] split = url.split("\\.\\./");
        if (split.length > 1) {
            String start = split[0];
            int count = start.endsWith(".") ? 1 : 0;
            for (int i = 1; i < split.length; i++) {
                String current = split[i];
                count += (current.startsWith(".") ? 2 : 0);
                if (count == 0) {
                    // The search starts two characters before the end to skip start's own trailing
                    // slash and land on the parent's slash; the root "/" is its own parent, and a
                    // relative start without a parent slash is replaced whole.
                    int lastIndex = start.lastIndexOf("/", Math.max(start.length() - 2, 0));
                    if (lastIndex != -1) {
                        start = start.substring(0, lastIndex + 1) + current;
                    } else {
                        start = current;
                    }
                } else {
                    count--;
                }

            }
            if (start.contains("\\.\\./")) {
                return normalize(start);
            }
            return start;
        }
        return url;
    }

    /**
     * Form-encodes the whole string with URLCodec, so ":", "/" and "?" become percent escapes and
     * spaces become "+"; if encoding throws, the input is returned unencoded.
     */
    public static String encodeUrl(final String input) {
        URLCodec urlCodec = new URLCodec();
        try {
            return urlCodec.encode(input);
        } catch (EncoderException ignored) {
        }

        return input;
    }

    public static String getTargetURL(final HttpServletRequest request, final String serverBaseUrl) {
        final String url = normalizeURL(getTargetUrlRelatedToInstance(request, serverBaseUrl));
        final String queryString = request.getQueryString();

        // Project-action URLs skip the query string because getOuterUrl already turned their
        // projectKey and page parameters into path segments; a blank query string adds no "?".
        if (!StringUtils.isBlank(queryString) && !isServiceDeskProjectUrl(request)) {
            return encodeUrl(url + "?" + queryString);
        } else {
            return encodeUrl(url);
        }
    }

    private static String getTargetUrlRelatedToInstance(final HttpServletRequest request, final String serverBaseUrl) {
        String url;
        // The project-action rewrite is checked before the mvc rewrite, and the raw request URL is
        // the fallback.
        if (isServiceDeskProjectUrl(request)) {
            url = getOuterUrl(request);
        } else if (isBitbucketUrl(request, serverBaseUrl)) {
            url = getOuterBitbucketUrl(request, serverBaseUrl);
        } else {
            url = request.getRequestURL().toString();
        }
        return url;
    }

    private static boolean isBitbucketUrl(HttpServletRequest request, String serverBaseUrl) {
        return request.getRequestURI().startsWith(serverBaseUrl + "/mvc/");
    }

    private static String getOuterBitbucketUrl(HttpServletRequest request, String serverBaseUrl) {
        return request.getRequestURL().toString().replaceFirst(serverBaseUrl + "/mvc/", serverBaseUrl + "/");
    }

    private static String getOuterUrl(HttpServletRequest request) {
        String url = request.getRequestURL().toString();
        String jiraServiceDeskInternalUrl = "secure/ProjectAppAction.jspa";
        String jiraServiceDeskOuterUrlPrefix = "projects";
        return url.replace(jiraServiceDeskInternalUrl,
                jiraServiceDeskOuterUrlPrefix + "/" + request.getParameter("projectKey") + "/" + request.getParameter("page"));
    }

    private static boolean isServiceDeskProjectUrl(final HttpServletRequest request) {
        String url = request.getRequestURL().toString();
        String jiraServiceDeskInternalUrl = "secure/ProjectAppAction.jspa";
        // True when the first occurrence of the action name ends the request URL, so a trailing
        // slash or any path after it gives false.
        return url.indexOf(jiraServiceDeskInternalUrl) == url.length() - jiraServiceDeskInternalUrl.length();

    }

    /**
     * Returns the host, null when the URI has none (a relative reference, say), or "" when the
     * text isn't a valid URI.
     */
    public static String getDomain(String url) {
        String domain;
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            domain = "";
        }
        return domain;
    }


    public static String getRequestPath(String requestUrl)  {
           try {
            URL url = new URL(requestUrl);
            return url.getPath();
         } catch (MalformedURLException exception) {
             return requestUrl;
          }
    }

    /**
     * Joins with exactly one slash when both sides or neither side has it: "a/" + "/b" and "a" +
     * "b" both give "a/b". With a slash on one side only, the parts are concatenated. Only one
     * leading slash is removed, so "a/" + "//b" gives "a//b".
     */
    public static String concatenateUrlParts(String baseURL, String urlPart) {

        boolean startsWithSlash = urlPart.startsWith("/");
        boolean endsWithSlash = baseURL.endsWith("/");

        if(endsWithSlash && startsWithSlash){
            urlPart  = urlPart.substring(1);
            return baseURL + urlPart;
        }
        else if (!endsWithSlash && !startsWithSlash) {
            return baseURL + '/' + urlPart;
        }

        return baseURL + urlPart;
    }
}
