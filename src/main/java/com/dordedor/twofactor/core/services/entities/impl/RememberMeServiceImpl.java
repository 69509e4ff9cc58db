/*
 * Issues and checks remember-me tokens. Each token is a database row holding a user key, a salted
 * MD5 hash and an expiry date, mirrored in a cookie whose name carries the MD5 of the user key and
 * whose value is the hash. rememberUser and rememberUserClusterSession create a row through add
 * and then set the cookie. isUserRemembered and isUserClusterSessionRemembered read the cookie
 * back and require a matching, unexpired row through getByUserKey. Cluster-session tokens share
 * the same table under a prefixed user key, which the deletion methods rely on, and
 * deleteByExpiredDate removes expired rows.
 */
package com.dordedor.twofactor.core.services.entities.impl;

import com.dordedor.twofactor.core.model.entities.RememberMe;
import com.dordedor.twofactor.core.model.exceptions.NotFoundException;
import com.dordedor.twofactor.core.services.ClusterService;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.database.TwoFADatabaseToolkit;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.utils.CookieUtils;
import com.dordedor.twofactor.core.utils.DateUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.java.ao.Query;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class RememberMeServiceImpl implements RememberMeService {

    /**
     * One shared generator supplies the salt for every token.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @ComponentImport
    private final UserManager userManager;

    private final TwoFADatabaseToolkit dbToolkit;

    private final ConfigurationService configurationService;

    /**
     * Cookie name prefix for long-lived tokens; the full name appends the MD5 hex of the user key.
     */
    public static final String REMEMBER_ME_PREFIX = "remember-";

    /**
     * Prefix for cluster-session cookies; it also forms stored user keys as "remember-session-::"
     * plus the real key, which keeps these rows apart from ordinary remember-me rows.
     */
    public static final String REMEMBER_SESSION_PREFIX = "remember-session-";

    /**
     * The expiry is rendered in this pattern only as hash input; the quoted Z is literal text, not
     * a zone conversion.
     */
    private final FastDateFormat formatTime = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final ClusterService clusterService;

    @Inject
    public RememberMeServiceImpl(@Qualifier("userManager") UserManager userManager,
                                 ConfigurationService configurationService,
                                 TwoFADatabaseToolkit dbToolkit, ClusterService clusterService) {
        this.userManager = userManager;
        this.dbToolkit = dbToolkit;
        this.configurationService = configurationService;
        this.clusterService = clusterService;
    }

    @Override
    public RememberMe add(Date expiredDate, String userKey) {
        // On database failure the fallback yields null instead of a row.
        return dbToolkit.useActiveObjects(ao ->
                        ao.executeInTransaction(() -> {
                            String date = formatTime.format(expiredDate);
                            RememberMe rememberMe = ao.create(RememberMe.class);
                            rememberMe.setUserKey(userKey);
                            rememberMe.setHash(generateHash(userKey, date));
                            rememberMe.setExpiredDate(expiredDate);
                            rememberMe.save();
                            return rememberMe;
                        }),
                dbToolkit::returnNull);
    }

    // random salt keeps the token unguessable from the user key and expiry date
    private String generateHash(String userKey, String date) {
        byte[] salt = new byte[16];
        SECURE_RANDOM.nextBytes(salt);
        // The 16 random bytes become 32 hex characters appended after the date and the user key;
        // the digest is itself 32 hex characters.
        return DigestUtils.md5Hex(date + userKey + Hex.encodeHexString(salt));
    }

    @Override
    public RememberMe getByUserKey(String userKey, String hash) throws NotFoundException {
        RememberMe[] rememberMes = dbToolkit.useActiveObjects(
                ao -> {
                    // A row counts only if the user key and the hash both match and the expiry is
                    // still in the future, so expired tokens fail even before deleteByExpiredDate
                    // removes them.
                    Query query = Query.select()
                            .where("USER_KEY = ? AND HASH = ? AND EXPIRED_DATE > ?", userKey, hash, new Date()).limit(1);

                    return ao.executeInTransaction(() -> ao.find(RememberMe.class, query));
                },
                dbToolkit::returnNull);

        // A database failure (null) and the absence of a match both surface as NotFoundException.
        if (rememberMes == null || rememberMes.length == 0) {
            throw new NotFoundException();
        }

        return rememberMes[0];
    }

    @Override
    public void deleteByExpiredDate() {
        // Removes rows whose expiry is now or earlier, the complement of the EXPIRED_DATE > now
        // test used when reading.
        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(
                () -> ao.deleteWithSQL(RememberMe.class, "EXPIRED_DATE <= ?", new Date())));
    }

    @Override
    public void deleteRememberedUserClusterByUserKey(String userKey) {
        dbToolkit.useActiveObjects(ao -> ao.executeInTransaction(
                () -> ao.deleteWithSQL(RememberMe.class, "USER_KEY = ?", REMEMBER_SESSION_PREFIX + "::" + userKey)));
    }

    @Override
    public void deleteRememberedUserClusterByUserKey(HttpSession httpSession, String userKey) {
        deleteRememberedUserClusterByUserKey(userKey);
        // The attribute name mirrors the cluster-session cookie name.
        httpSession.removeAttribute(REMEMBER_SESSION_PREFIX + DigestUtils.md5Hex(userKey));
    }

    @Override
    public void rememberUser(HttpServletRequest request,
                             HttpServletResponse response, boolean rememberMe) {

        // Requires both the feature flag and the user's choice; an anonymous request returns
        // without writing anything.
        if (configurationService.getRememberMeFeatureEnable() && rememberMe) {

            UserProfile userProfile = userManager.getRemoteUser();

            if (Objects.isNull(userProfile)) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            // Sets only the date fields, leaving the time of day as obtained from getInstance.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // The configured hours are added to the HOUR field directly, and the calendar's
            // default lenient mode rolls any overflow into later fields.
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + configurationService.getRememberMeExpireHours());

            RememberMe newRemember = add(calendar.getTime(), userProfile.getUserKey().getStringValue());
            String userKey = userProfile.getUserKey().getStringValue();
            Cookie cookie = CookieUtils.createCookie(REMEMBER_ME_PREFIX +
                    DigestUtils.md5Hex(userKey), newRemember.getHash(), request);

            // The cookie lives only as long as the stored row; if the span is not positive, the
            // row is still stored but no cookie is sent.
            int cookieHoldSeconds = (int) DateUtils.getSecondsBetweenDates(new Date(), newRemember.getExpiredDate());

            if (cookieHoldSeconds > 0) {
                cookie.setMaxAge(cookieHoldSeconds);
                response.addCookie(cookie);
            }
        }

    }

    @Override
    public void rememberUserClusterSession(HttpServletRequest request, HttpServletResponse response) {
        UserProfile userProfile = userManager.getRemoteUser();

        // Applies only when a user is logged in and the node is clustered.
        if (Objects.isNull(userProfile) || !clusterService.isClustered()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The expiry follows the servlet session's idle timeout, in seconds, added to the SECOND
        // field.
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + request.getSession().getMaxInactiveInterval());
        // Stored under the prefixed key so that isUserClusterSessionRemembered can find it and
        // deleteRememberedUserClusterByUserKey can remove it.
        RememberMe newRemember = add(calendar.getTime(), REMEMBER_SESSION_PREFIX + "::" + userProfile.getUserKey().getStringValue());
        String userKey = userProfile.getUserKey().getStringValue();
        Cookie cookie = CookieUtils.createCookie(REMEMBER_SESSION_PREFIX + DigestUtils.md5Hex(userKey),
                newRemember.getHash(),
                request);

        int cookieHoldSeconds = (int) DateUtils.getSecondsBetweenDates(new Date(), newRemember.getExpiredDate());
        if (cookieHoldSeconds > 0) {
            cookie.setMaxAge(cookieHoldSeconds);
            response.addCookie(cookie);
        }
    }

    @Override
    public boolean isUserRemembered(HttpServletRequest request, UserProfile userProfile) {
        if (Objects.isNull(userProfile)) {
            return false;
        }

        String userKey = userProfile.getUserKey().getStringValue();
        // The cookie is looked up by the name rememberUser gave it, and its value is the expected
        // hash.
        String cookieValue = CookieUtils.getCookieValue(REMEMBER_ME_PREFIX + DigestUtils.md5Hex(userKey), request);

        RememberMe remember;

        try {
            remember = getByUserKey(userKey, cookieValue);
        } catch (NotFoundException e) {
            return false;
        }

        // The query has already matched on this hash, so this check repeats that test on the
        // returned row.
        return remember.getHash().equals(cookieValue);
    }

    @Override
    public boolean isUserClusterSessionRemembered(HttpServletRequest request, UserProfile userProfile) {
        if (Objects.isNull(userProfile)) {
            return false;
        }
        String userKey = userProfile.getUserKey().getStringValue();
        String cookieValue = CookieUtils.getCookieValue(REMEMBER_SESSION_PREFIX + DigestUtils.md5Hex(userKey), request);

        RememberMe remember;

        try {
            // Same check as isUserRemembered, but against the prefixed key and the session cookie.
            remember = getByUserKey(REMEMBER_SESSION_PREFIX + "::" + userKey, cookieValue);
        } catch (NotFoundException e) {
            return false;
        }

        return remember.getHash().equals(cookieValue);
    }
}
