/*
 * Holds one constant, the ordered list of proxy header names consulted for a client address;
 * Lombok's UtilityClass makes the holder static-only and non-instantiable.
 */
package com.dordedor.twofactor.core.model;

import lombok.experimental.UtilityClass;

/**
 * Proxy headers that may carry the client address, read in this order.
 */
@UtilityClass
public final class IpHeaderModels {
    public static final String[] IP_HEADER_ALL_CANDIDATES = {
            "X-Forwarded-For",
            "X-Real-IP",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "X-Cluster-Client-IP",
            "HTTP_X_FORWARDED_FOR",
            "HTTP_CLIENT_IP"
    };
}
