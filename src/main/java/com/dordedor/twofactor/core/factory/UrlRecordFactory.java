/*
 * Static helpers that build UrlRecord wrappers, using the one-argument constructor when no base
 * URL is given and the base-plus-url one otherwise; the array variants apply this rule to each
 * argument.
 */
package com.dordedor.twofactor.core.factory;

import com.dordedor.twofactor.core.dtolayer.dtos.wrapper.UrlRecord;

import java.net.URL;
import java.util.Objects;

import lombok.NonNull;

public final class UrlRecordFactory {

    private UrlRecordFactory() {
    }

    public static UrlRecord createUrlRecord(String baseUrl, String url) {
        return new UrlRecord(baseUrl, url);
    }

    /**
     * A null baseUrl yields new UrlRecord(url); any non-null base goes through createUrlRecord.
     */
    public static UrlRecord autoResolveAndCreateUrlRecord(String baseUrl, @NonNull String url) {
        return Objects.isNull(baseUrl)
                ? new UrlRecord(url)
                : createUrlRecord(baseUrl, url);
    }

    public static UrlRecord[] autoResolveAndCreateUrlRecords(String baseUrl, String ... args) {
        UrlRecord[] records = new UrlRecord[args.length];
        for (int i = 0; i < records.length; i++) {
            records[i] = autoResolveAndCreateUrlRecord(baseUrl, args[i]);
        }
        return records;
    }

    /**
     * Only the URL's path is passed on as the base, so scheme, host and port are dropped.
     */
    public static UrlRecord[] autoResolveAndCreateUrlRecords(@NonNull URL baseUrl, String... urls){
        return autoResolveAndCreateUrlRecords(baseUrl.getPath(), urls);
    }
}
