package com.dordedor.twofactor.core.utils;

public class IpUtils {

    public static String substringPort(String remoteIp) {
        if (remoteIp != null && remoteIp.contains(":")) {
            String[] split = remoteIp.split(":");
            if (split.length == 2)
                return split[0]; //need to remove port
        }
        return remoteIp;
    }
}
