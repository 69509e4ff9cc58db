/*
 * Fixed paths for the plugin's 2FA login, user configuration and locked pages, plus the Service
 * Desk customer portal prefix.
 */
package com.dordedor.twofactor.core.model;

public class URLInfo {
    public static final String TFA_LOGIN_PAGE = "/plugins/servlet/authplugin/authlogin";
    public static final String TFA_USER_CONFIG_PAGE = "/plugins/servlet/authplugin/tfaconfiguration";
    public static final String TFA_USER_LOCKED_PAGE = "/plugins/servlet/authplugin/locked";
    public static final String SERVICE_DESK_PAGES = "/servicedesk/customer/portal";
}
