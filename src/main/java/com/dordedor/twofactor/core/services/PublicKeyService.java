/*
 * Transactional WebAuthn ceremonies in two pairs. getPublicKey and finishRegistration register a
 * credential, and initAssertion and finishAssertion verify one. The start calls return JSON text,
 * and the finish calls take the response as JSON text.
 */
package com.dordedor.twofactor.core.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

@Transactional
public interface PublicKeyService {

    String getPublicKey(HttpServletRequest req, String name) throws  JsonProcessingException;

    /**
     * isReadOnlyMode tells whether the host runs in read-only mode.
     */
    boolean finishRegistration(HttpServletRequest req, String responseJson, boolean isReadOnlyMode) throws IOException, RegistrationFailedException;

    String initAssertion(HttpServletRequest req, String username) throws JsonProcessingException;

    /**
     * Returns the library's AssertionResult, or throws AssertionFailedException.
     */
    AssertionResult finishAssertion(HttpServletRequest req, String responseJson) throws IOException, AssertionFailedException;
}
