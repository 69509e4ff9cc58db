/*
 * Runs WebAuthn registration and sign-in through the Yubico RelyingParty, which is rebuilt on each
 * call from the base URL and the current configuration. Registration takes two steps: getPublicKey
 * stores the creation options and a credential name in the HTTP session and returns the options as
 * JSON. finishRegistration then reads them back, verifies the browser's response, saves the
 * credential, clears the session entries and logs the addition. Sign-in follows the same pattern,
 * with initAssertion storing an AssertionRequest and finishAssertion verifying against it and
 * removing it. Each finish call must therefore follow its start call within the same session.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.services.ConfigurationService;
import com.dordedor.twofactor.core.services.PublicKeyService;
import com.dordedor.twofactor.core.services.entities.CredentialService;
import com.dordedor.twofactor.core.services.entities.IpFilterService;
import com.dordedor.twofactor.core.services.entities.LoggerActionService;
import com.dordedor.twofactor.core.services.entities.impl.JiraCredentialRepository;
import com.dordedor.twofactor.core.utils.StringUsefulUtils;
import com.dordedor.twofactor.core.utils.UrlUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AttestationConveyancePreference;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.AuthenticatorAttachment;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.ResidentKeyRequirement;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.data.UserVerificationRequirement;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;
import com.yubico.webauthn.extension.appid.AppId;
import com.yubico.webauthn.extension.appid.InvalidAppIdException;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Named
@Component
public class PublicKeyServiceImpl implements PublicKeyService {

    /**
     * Passed as the assertion timeout in milliseconds, so 60000 gives the browser one minute;
     * registration sets no timeout.
     */
    private final int TIMEOUT = 60000;
    /**
     * Read once by init during construction, so a later change to the base URL is not seen by this
     * instance.
     */
    private String url;
    private static final Logger log = LoggerFactory.getLogger(PublicKeyServiceImpl.class);

    /**
     * These three session attribute names link each start method to its finish method.
     */
    public static final String PUBLIC_KEY_CREDENTIAL_KEY = "publicKey_credential_creation_options";
    public static final String PUBLIC_KEY_CREDENTIAL_NAME_KEY = "publicKey_credential_name";
    public static final String ASSERTION_REQUEST_KEY = "assertion_request";
    private final ConfigurationService configurationService;
    private final CredentialService credentialService;
    /**
     * Handed to the RelyingParty as its credential repository, from which the library looks up
     * users' registered credentials.
     */
    private JiraCredentialRepository jiraCredentialRepository;
    @ComponentImport("com.atlassian.sal.api.ApplicationProperties")
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final UserManager salUserManager;
    private LoggerActionService loggerActionService;
    private final IpFilterService ipFilterService;

    @Inject
    public PublicKeyServiceImpl(final ConfigurationService configurationService,
                                final CredentialService credentialService,
                                final JiraCredentialRepository jiraCredentialRepository,
                                final ApplicationProperties applicationProperties,
                                @Qualifier("userManager") final UserManager salUserManager,
                                final LoggerActionService loggerActionService,
                                final IpFilterService ipFilterService) {
        this.configurationService = configurationService;
        this.credentialService = credentialService;
        this.jiraCredentialRepository = jiraCredentialRepository;
        this.applicationProperties = applicationProperties;
        this.salUserManager = salUserManager;
        this.loggerActionService = loggerActionService;
        this.ipFilterService = ipFilterService;
        init();
    }

    protected void init() {
        this.url = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /**
     * AppId rejects a URL that is not HTTPS by throwing InvalidAppIdException, which leaves the
     * RelyingParty without the AppID extension instead of failing.
     */
    private Optional<AppId> buildAppId(String appId) {
        try {
            return Optional.of(new AppId(appId));
        } catch (InvalidAppIdException e) {
            log.debug("The server is not using HTTPS");
        }
        return Optional.empty();
    }

    /**
     * The relying-party id is the domain taken from the base URL, and the display name is the
     * configured label. Because the party is rebuilt on every call, label and attestation changes
     * apply from the next request.
     */
    public RelyingParty generateRelyingParty() {
        RelyingPartyIdentity rpIdentity = RelyingPartyIdentity.builder()
                .id(UrlUtils.getDomain(this.url))
                .name(configurationService.getAuthLabel())
                .build();

        // Origins that carry a port, or a subdomain of the relying-party id, are accepted. The
        // stored attestation type must match an AttestationConveyancePreference constant name such
        // as "DIRECT", because valueOf throws IllegalArgumentException on any other string.
        return RelyingParty.builder()
                .identity(rpIdentity)
                .credentialRepository(jiraCredentialRepository)
                .appId(buildAppId(this.url))
                .allowOriginPort(true)
                .allowOriginSubdomain(true)
                .attestationConveyancePreference(AttestationConveyancePreference.valueOf(configurationService.getWebAuthnAttestationType()))
                .build();
    }

    @Override
    public String getPublicKey(final HttpServletRequest request,
                               final String name) throws JsonProcessingException {
        // A logged-in remote user is required; user is dereferenced below without a null check.
        final UserProfile user = salUserManager.getRemoteUser();
        PublicKeyCredentialCreationOptions creationOptions = generateRelyingParty().startRegistration(StartRegistrationOptions.builder()
                .user(UserIdentity.builder()
                        .name(user.getUsername())
                        .displayName(user.getFullName())
                        .id(new ByteArray(generateBytes(user.getUserKey().getStringValue())))
                        .build())
                .authenticatorSelection(AuthenticatorSelectionCriteria.builder()
                        .authenticatorAttachment(getAuthenticatorAttachment())
                        .residentKey(configurationService.getWebAuthnResidentKey() ? ResidentKeyRequirement.REQUIRED : ResidentKeyRequirement.DISCOURAGED)
                        .userVerification(UserVerificationRequirement.valueOf(configurationService.getWebAuthnUserVerification()))
                        .build())
                .build());

        // finishRegistration verifies the browser response against these exact options, and the
        // name becomes the stored credential's label.
        setAttributeToSession(request, PUBLIC_KEY_CREDENTIAL_KEY, creationOptions);
        setAttributeToSession(request, PUBLIC_KEY_CREDENTIAL_NAME_KEY, name);
        return creationOptions.toJson();
    }

    /**
     * A null or empty setting imposes no attachment constraint; otherwise the text must name an
     * AuthenticatorAttachment constant, such as "PLATFORM" or "CROSS_PLATFORM".
     */
    private Optional<AuthenticatorAttachment> getAuthenticatorAttachment() {
        if (Objects.isNull(configurationService.getWebAuthnAuthenticatorType())
                || configurationService.getWebAuthnAuthenticatorType().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(AuthenticatorAttachment.valueOf(configurationService.getWebAuthnAuthenticatorType()));
    }

    @Override
    public boolean finishRegistration(final HttpServletRequest request,
                                      final String response,
                                      final boolean isReadOnlyMode) throws IOException, RegistrationFailedException {

        PublicKeyCredentialCreationOptions creationOptions = (PublicKeyCredentialCreationOptions)
                getAttributeFromSession(request, PUBLIC_KEY_CREDENTIAL_KEY);
        final UserProfile user = salUserManager.getRemoteUser();

        // Returns false when nobody is logged in or when no registration was started in this
        // session, for example after the session has been replaced.
        if (Objects.isNull(user) || Objects.isNull(creationOptions)) {
            return false;
        }

        // Malformed JSON throws IOException before any verification takes place.
        PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> pkc =
                PublicKeyCredential.parseRegistrationResponseJson(response);

        // A response that does not match the stored options throws RegistrationFailedException,
        // and the method leaves before the session cleanup below, so the stored options remain.
        RegistrationResult result = generateRelyingParty().finishRegistration(
                FinishRegistrationOptions.builder()
                        .request(creationOptions)
                        .response(pkc)
                        .build()
        );

        // Saves the user key, the COSE public key, the credential type id, the credential id and
        // the user handle, all byte values base64url-encoded, together with the session name (null
        // if absent) and the current time.
        credentialService.add(user.getUserKey().getStringValue(),
                result.getPublicKeyCose().getBase64Url(),
                result.getKeyId().getType().getId(),
                result.getKeyId().getId().getBase64Url(),
                creationOptions.getUser().getId().getBase64Url(),
                (String) getAttributeFromSession(request, PUBLIC_KEY_CREDENTIAL_NAME_KEY),
                new Date(System.currentTimeMillis()));

        // Clearing the entries after saving means the same options cannot complete a second
        // registration.
        cleanAttributeToSession(request, PUBLIC_KEY_CREDENTIAL_KEY);
        cleanAttributeToSession(request, PUBLIC_KEY_CREDENTIAL_NAME_KEY);

        //logging add 2fa
        final List<String> clientIpAddresses = ipFilterService.getClientIpAddress(request).stream()
                .map(IpRepresentation::getIp).collect(Collectors.toList());

        loggerActionService.add(user.getUsername(), LogActionType.U2FADD,
                StringUsefulUtils.getComaSplitStringFromList(clientIpAddresses));
        return true;
    }

    @Override
    public String initAssertion(final HttpServletRequest request, final String username)
            throws JsonProcessingException {
        // Given the username, the library fetches that user's credentials through the repository
        // to build the request.
        AssertionRequest assertionRequest = generateRelyingParty().startAssertion(StartAssertionOptions.builder()
                .username(username)
                .timeout(TIMEOUT)
                .userVerification(UserVerificationRequirement.valueOf(configurationService.getWebAuthnUserVerification()))
                .build());
        // A second initAssertion in the same session replaces the pending request.
        setAttributeToSession(request, ASSERTION_REQUEST_KEY, assertionRequest);
        return assertionRequest.toJson();
    }

    @Override
    public AssertionResult finishAssertion(final HttpServletRequest request, final String response)
            throws IOException, AssertionFailedException {
        PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> pkc =
                PublicKeyCredential.parseAssertionResponseJson(response);
        // The response is parsed before the session is checked, so malformed JSON throws
        // IOException even when no request is pending.
        AssertionRequest assertionRequest = (AssertionRequest) getAttributeFromSession(request, ASSERTION_REQUEST_KEY);

        if (Objects.isNull(assertionRequest)) {
            // A missing pending request is signalled with a NullPointerException rather than a
            // false result.
            throw new NullPointerException("Empty ASSERTION_REQUEST_KEY in session");
        }

        // Verification failure throws AssertionFailedException and skips the cleanup, so the
        // pending request stays in the session.
        AssertionResult result = generateRelyingParty().finishAssertion(
                FinishAssertionOptions.builder()
                        .request(assertionRequest)
                        .response(pkc)
                        .build()
        );
        // The request is removed only after successful verification, and the library's result is
        // returned to the caller.
        cleanAttributeToSession(request, ASSERTION_REQUEST_KEY);
        return result;
    }

    /**
     * md5Hex yields 32 hex characters, and getBytes encodes them in the platform charset, which
     * gives 32 bytes in ASCII-compatible charsets.
     */
    protected byte[] generateBytes(final String userKey) {
        return DigestUtils.md5Hex(userKey).getBytes();
    }

    protected void setAttributeToSession(final HttpServletRequest request,
                                         final String name,
                                         final Object object) {
        // getSession() creates a session when none exists, so the start methods always have
        // somewhere to store state.
        request.getSession().setAttribute(name, object);
    }

    protected Object getAttributeFromSession(final HttpServletRequest request,
                                             final String name) {
        // Returns null when the attribute is absent, which the finish methods check for.
        return request.getSession().getAttribute(name);
    }

    protected void cleanAttributeToSession(final HttpServletRequest request,
                                           final String name) {
        request.getSession().removeAttribute(name);
    }
}
