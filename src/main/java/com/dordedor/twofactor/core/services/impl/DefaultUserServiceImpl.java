/*
 * Exposes the current or a named user's profile and manages that user's stored credentials through
 * the SAL user manager and a credential service. Most credential operations find the caller
 * through getUser(). That method turns a missing remote user into a NullPointerException, so those
 * calls need a request with a logged-in user. Lookups by name go through getUser(String), whose
 * NullPointerException getUserKey catches and turns into null. A successful delete also writes an
 * audit entry holding the client IP addresses joined into one string.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.CredentialDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.Credential;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.LoggerService;
import com.dordedor.twofactor.core.services.UserService;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Named
@Component
@Slf4j
public class DefaultUserServiceImpl implements UserService {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    private ConfigurationService configurationService;
    private LoggerActionService loggerActionService;
    private LoggerService loggerService;
    private CredentialService credentialService;
    private DoForwardConverter<Credential, CredentialDTO> converter;
    private final IpFilterService ipFilterService;
    @ComponentImport
    private final UserManager salUserManager;


    @Inject
    public DefaultUserServiceImpl(@Qualifier("userManager") UserManager salUserManager,
                                  CredentialService credentialService,
                                  DoForwardConverter<Credential, CredentialDTO> converter,
                                  ConfigurationService configurationService,
                                  LoggerService loggerService,
                                  LoggerActionService loggerActionService,
                                  IpFilterService ipFilterService) {
        this.salUserManager = salUserManager;
        this.credentialService = credentialService;
        this.converter = converter;
        this.configurationService = configurationService;
        this.loggerService = loggerService;
        this.loggerActionService = loggerActionService;
        this.ipFilterService = ipFilterService;
    }

    /**
     * Returns the user bound to the current request, as the user manager reports it; getUser()
     * builds on this and rejects a null result.
     */
    @Override
    public UserProfile getUserProfile() {
        return this.salUserManager.getRemoteUser();
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return this.salUserManager.getUserProfile(username);
    }

    /**
     * Gives false both when the username matches no user and when the user has no stored
     * credentials. The null check short-circuits, so the credential service is never queried with
     * a null key.
     */
    @Override
    public boolean isUserHasDevice(String username) {
        String userKey = this.getUserKey(username);
        return Objects.nonNull(userKey) && credentialService
                .getByUserKey(userKey).size() > 0;
    }

    /**
     * Relies on getUser throwing for an unknown name: the exception is logged at info level and
     * null is returned instead of propagating.
     */
    @Override
    public String getUserKey(String username) {
        try {
            return this.getUser(username).getUserKey().getStringValue();
        } catch (NullPointerException e) {
            logger.info("User not found by username", e);
        }
        return null;
    }

    /**
     * Turns a null profile into a NullPointerException with a message, which getUserKey catches
     * and other callers let propagate.
     */
    protected UserProfile getUser(String username) throws NullPointerException {
        UserProfile userByName = this.salUserManager.getUserProfile(username);
        if (Objects.isNull(userByName)) {
            throw new NullPointerException("User not found");
        }
        return userByName;
    }

    /**
     * Converts every credential stored under the current user's key into DTOs; it throws
     * NullPointerException when no user is logged in.
     */
    @Override
    public List<CredentialDTO> geUserCredentialsDTO() throws NullPointerException {
        return converter.doForwardList(this.credentialService.getByUserKey(getUser().getUserKey().getStringValue()));
    }

    /**
     * The id is parsed with Long.parseLong, so a non-numeric id throws NumberFormatException
     * before anything is deleted. The delete matches both the id and the current user's key. Only
     * when it reports success is a U2FDELETE entry written.
     */
    @Override
    public boolean deleteCredential(HttpServletRequest request, String id, boolean isReadOnlyMode) throws NullPointerException {
        boolean isDeleted = this.credentialService.deleteByIdAndUserKey(Long.parseLong(id), this.getUser().getUserKey().getStringValue());
        if (isDeleted) {
            // The IP filter service returns address representations; only their IP strings are
            // kept and joined by getComaSplitStringFromList for the audit entry.
            List<String> clientIpAddresses = this.ipFilterService.getClientIpAddress(request)
                    .stream().map(IpRepresentation::getIp)
                    .collect(Collectors.toList());
            this.loggerActionService.add(this.getUser().getUsername(), LogActionType.U2FDELETE, StringUsefulUtils.getComaSplitStringFromList(clientIpAddresses));
        }
        return isDeleted;
    }

    @Override
    public Long getCredentialCountByName(String name) {
        // Counts credentials with the given name among the current user's credentials only.
        return this.credentialService.getCredentialCountByName(name, this.getUser().getUserKey().getStringValue());
    }

    /**
     * Used by every credential operation here, so each one fails with this exception when the
     * request has no logged-in user.
     */
    protected UserProfile getUser() throws NullPointerException {
        UserProfile remoteUser = this.getUserProfile();
        if (Objects.isNull(remoteUser)) {
            throw new NullPointerException("Can't get current user. UserProfile = null");
        }
        return remoteUser;
    }
}
