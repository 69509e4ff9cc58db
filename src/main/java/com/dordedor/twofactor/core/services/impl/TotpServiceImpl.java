/*
 * Keeps each user's TOTP two-factor record and the data tied to it. It creates a record with a
 * fresh Base32 secret and its secret keys, and serves a QR image URL only while the record is
 * still unconfirmed. It also enables and confirms the record, and resets or revokes it. Logins are
 * handed to loginActionService with the matching AuthType. A reset cascades deletes across secret
 * keys, U2F devices, credentials and remember-me entries, and a bulk reset picks users by all, by
 * group, or by all except some groups. Each Totp instance is built fresh from configuration
 * through getTotpConfig, so a configuration change is picked up on the next call.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.BulkResetDTO;
import com.dordedor.twofactor.core.model.AuthType;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.model.entities.cache.wraper.Auth2FACacheWrapper;
import com.dordedor.twofactor.core.model.exceptions.QRCodeOnlyAuthorizedException;
import com.dordedor.twofactor.core.security.Totp;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoginActionService;
import com.dordedor.twofactor.core.services.TotpService;
import com.dordedor.twofactor.core.services.U2fService;
import com.dordedor.twofactor.core.services.UserActionService;
import com.dordedor.twofactor.core.services.cache.Auth2FACacheManager;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.dordedor.twofactor.core.services.entities.SecretKeyService;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Named
@Service
public class TotpServiceImpl implements TotpService {
    /**
     * Resolves profiles from a username in the public reset and from a stored user key in the bulk
     * reset path.
     */
    @ComponentImport
    private final UserManager userManager;
    private final Auth2FAService auth2FAService;
    private final SecretKeyService secretKeyService;
    private final ConfigurationService configurationService;
    private final LoginActionService loginActionService;
    private final U2fService u2fService;
    private final LoggerActionService loggerActionService;
    private final IpFilterService ipFilterService;
    private final U2FDeviceService u2FDeviceService;
    private final UserActionService userActionService;
    private final CredentialService credentialService;
    private final Auth2FACacheManager auth2FACacheManager;
    private final RememberMeService rememberMeService;

    @Inject
    public TotpServiceImpl(@Qualifier("userManager") UserManager userManager, Auth2FAService auth2FAService,
                           SecretKeyService secretKeyService, ConfigurationService configurationService,
                           LoginActionService loginActionService, U2fService u2fService,
                           LoggerActionService loggerActionService, IpFilterService ipFilterService,
                           U2FDeviceService u2FDeviceService, UserActionService userActionService,
                           CredentialService credentialService, Auth2FACacheManager auth2FACacheManager, RememberMeService rememberMeService) {
        this.userManager = userManager;
        this.auth2FAService = auth2FAService;
        this.secretKeyService = secretKeyService;
        this.configurationService = configurationService;
        this.loginActionService = loginActionService;
        this.u2fService = u2fService;
        this.loggerActionService = loggerActionService;
        this.ipFilterService = ipFilterService;
        this.u2FDeviceService = u2FDeviceService;
        this.userActionService = userActionService;
        this.credentialService = credentialService;
        this.auth2FACacheManager = auth2FACacheManager;
        this.rememberMeService = rememberMeService;
    }

    /**
     * Always passes rememberMe as false, so a reserve-code login never sets a remember-me entry,
     * unlike login below.
     */
    @Override
    public void loginReserveCode(UserProfile userProfile, HttpServletRequest req, HttpServletResponse resp, String code) {
        loginActionService.login(userProfile, req, resp, AuthType.TOTP_RESERVE_KEY, false);
    }


    /**
     * Records the login as TOTP_SECURITY_KEY and forwards the caller's rememberMe flag unchanged.
     */
    @Override
    public void login(UserProfile userProfile, HttpServletRequest req, HttpServletResponse resp, boolean rememberMe, int code) {
        loginActionService.login(userProfile, req, resp, AuthType.TOTP_SECURITY_KEY, rememberMe);
    }


    /**
     * A confirmed record makes this throw QRCodeOnlyAuthorizedException, so the QR image is only
     * produced during setup, before the secret has been confirmed.
     */
    @Override
    public String getQRImageUrl(UserProfile userProfile) throws IOException, WriterException, QRCodeOnlyAuthorizedException {
        Totp totpConfig = getTotpConfig();

        Auth2FA auth2fa = auth2FAService.getByUserKey(userProfile.getUserKey());
        if (auth2fa.getConfirmed()) {
            throw new QRCodeOnlyAuthorizedException();
        }
        String email = userProfile.getEmail();
        // The stored secret and the profile's email are both handed to the Totp built from current
        // configuration, so the label and time step come from configuration rather than the
        // record.
        return totpConfig.qrImageUrl(auth2fa.getKey(), email);
    }


    /**
     * Deletes the record first, then looks up its secret keys by the same entity reference and
     * deletes them, and finally logs REVOKE with the client IP taken from the request.
     */
    @Override
    public void revoke(UserProfile userProfile, HttpServletRequest request) {
        Auth2FA auth2FA = auth2FAService.getByUserKey(userProfile.getUserKey());
        auth2FAService.delete(auth2FA);
        secretKeyService.deleteList(secretKeyService.getByAuth(auth2FA));
        loggerActionService.add(userProfile.getUsername(), LogActionType.REVOKE, ipFilterService.getClientIpAddress(request));
    }


    /**
     * Only a record that is neither confirmed nor active is enabled; for any other record the call
     * changes nothing, so repeated calls are harmless.
     */
    @Override
    public void enable(Auth2FA auth2FA, int code) {
        if (!auth2FA.getConfirmed() && !auth2FA.getActive()) {
            auth2FAService.enable2fa(auth2FA);
        }
    }

    @Override
    public void enable(UserProfile userProfile, int code) {
        Auth2FA auth2FA = auth2FAService.getByUserKey(userProfile.getUserKey());
        enable(auth2FA, code);
    }

    /**
     * The record must exist before generateUserSecretKeys runs, because the keys are attached to
     * it; both steps use the same Totp configuration.
     */
    @Override
    public Auth2FA create(UserProfile userProfile) {
        Totp totpConfig = getTotpConfig();
        Auth2FA auth2fa = auth2FAService.add(userProfile.getUserKey().getStringValue(), totpConfig.generateBase32Secret(), false);
        secretKeyService.generateUserSecretKeys(auth2fa, totpConfig);
        return auth2fa;
    }

    /**
     * Creates the record on first access, so callers never receive null here.
     */
    @Override
    public Auth2FA getByUser(UserProfile userProfile) {
        Totp totpConfig = getTotpConfig();
        Auth2FA auth2fa = auth2FAService.getByUserKey(userProfile.getUserKey());
        if (Objects.isNull(auth2fa)) {
            auth2fa = create(userProfile);
        }

        int currentAuthKeySize = configurationService.getAuthKeySize();

        // regenerate the key of a not yet active user when the configured key size has changed
        if (!auth2fa.getActive() && auth2fa.getKey().length() != currentAuthKeySize) {
            String newKey = totpConfig.generateBase32Secret();
            auth2fa.setKey(newKey);
            auth2fa.save();
            // The cache entry is replaced after the save, so later cache reads see the new key
            // rather than the old one.
            auth2FACacheManager.cacheEntity(auth2fa.getUserKey(), new Auth2FACacheWrapper(auth2fa));

            totpConfig.setKeySize(currentAuthKeySize);

        }
        return auth2fa;
    }

    @Override
    public void finishRegistration(UserProfile userProfile) {
        // If the user is not allowed to finish registration, the call returns silently with no
        // change.
        if (auth2FAService.isUserAllowedToFinishRegistration(userProfile)) {
            auth2FAService.finishRegistration(userProfile);
        }
    }

    /**
     * A user without a record returns at once; otherwise the record, secret keys, U2F devices,
     * credentials and this session's remember-me entries are all removed, and nothing is logged
     * here.
     */
    @Override
    public void reset(UserProfile userProfile, HttpServletRequest request) {
        Auth2FA auth2FA = auth2FAService.getByUserKey(userProfile.getUserKey());
        if (Objects.isNull(auth2FA))
            return;

        auth2FAService.delete(auth2FA);
        secretKeyService.deleteList(secretKeyService.getByAuth(auth2FA));
        u2fService.reset(userProfile);
        credentialService.deleteByUserKey(auth2FA.getUserKey());
        rememberMeService.deleteRememberedUserClusterByUserKey(request.getSession(), userProfile.getUserKey().getStringValue());
    }

    @Override
    public void reset(String username, HttpServletRequest request) {
        // An unknown username returns without logging. A known user is logged as RESET_BY_ADMIN
        // even when they had no record and nothing was deleted.
        UserProfile applicationUser = userManager.getUserProfile(username);
        if (Objects.isNull(applicationUser))
            return;

        reset(applicationUser, request);
        loggerActionService.add(username, LogActionType.RESET_BY_ADMIN, ipFilterService.getClientIpAddress(request));

    }

    @Override
    public void bulkReset(BulkResetDTO bulkResetDTO, HttpServletRequest request) {

        // The type must match one of the three literal strings exactly; any other value falls to
        // default and resets nobody.
        switch (bulkResetDTO.getType()) {
            case ("resetAll"):
                deleteAll(request);
                break;
            case ("resetGroups"):
                deleteByGroups(bulkResetDTO.getGroups(), request);
                break;
            case ("restAllExceptGroups"):
                deleteByExcludeGroups(bulkResetDTO.getExpectGroups(), request);
                break;
            default:
                break;
        }
    }


    /**
     * Visits every record; the private reset skips those that are not both active and confirmed.
     */
    private void deleteAll(HttpServletRequest request) {
        List<Auth2FA> all = auth2FAService.getAll();
        for (Auth2FA auth2FA : all) {
            reset(auth2FA, request);
        }
    }

    /**
     * Only records that are both active and confirmed are reset, so users still mid-registration
     * are left alone. The profile is looked up before the deletes, and the log entry is written
     * only if the user still resolves. Remember-me entries are removed by user key alone, without
     * a session.
     */
    private void reset(Auth2FA auth2FA, HttpServletRequest request) {
        if (Objects.nonNull(auth2FA) && auth2FA.getActive() && auth2FA.getConfirmed()) {
            UserProfile applicationUser = userManager.getUserProfile(new UserKey(auth2FA.getUserKey()));
            secretKeyService.deleteBy(auth2FA);
            auth2FAService.delete(auth2FA);
            u2FDeviceService.deleteByUserKey(auth2FA.getUserKey());
            credentialService.deleteByUserKey(auth2FA.getUserKey());
            rememberMeService.deleteRememberedUserClusterByUserKey(auth2FA.getUserKey());
            if (Objects.nonNull(applicationUser)) {
                loggerActionService.add(applicationUser.getUsername(), LogActionType.RESET_BY_ADMIN, ipFilterService.getClientIpAddress(request));
            }
        }
    }

    private void deleteByGroups(String[] groupsName, HttpServletRequest request) {
        // A user who belongs to several listed groups is looked up once per group; the null check
        // in reset covers a key with no record.
        for (String groupName : groupsName) {
            List<String> usersKeyByGroup = userActionService.findUsersKeyByGroup(groupName);
            for (String userKey : usersKeyByGroup) {
                Auth2FA byUserKey = auth2FAService.getByUserKey(userKey);
                reset(byUserKey, request);
            }
        }
    }

    private void deleteByExcludeGroups(String[] excludeGroupsName, HttpServletRequest request) {
        List<String> excludedUsers = new ArrayList<>();

        for (String groupName : excludeGroupsName) {
            excludedUsers.addAll(userActionService.findUsersKeyByGroup(groupName));
        }
        // distinct() is needed because Collectors.toMap throws IllegalStateException on a
        // duplicate key. Example: group A {u1,u2} and group B {u2} give [u1,u2,u2], which becomes
        // {u1,u2}. The map then serves as a set for the containsKey checks.
        Map<String, String> excludedUserKeys = excludedUsers.stream().distinct().collect(Collectors.toMap(a -> a, a -> a));
        List<Auth2FA> all = auth2FAService.getAll();
        for (Auth2FA auth2FA : all) {
            if (!excludedUserKeys.containsKey(auth2FA.getUserKey())) {
                reset(auth2FA, request);
            }
        }
    }


    /**
     * Time step, label and key size are read on every call, so no Totp state survives between
     * calls.
     */
    private Totp getTotpConfig() {
        return Totp.build(
                configurationService.getTimeStep(),
                configurationService.getAuthLabel(),
                configurationService.getAuthKeySize());
    }
}
