/*
 * Declares the REST contract for WebAuthn credentials. getPublicKey takes a CredentialName, while
 * finishRegistration and finishLogin take the credential and the assertion as raw JSON strings, so
 * parsing falls to the implementation. initLogin pairs with finishLogin, and further operations
 * list the user's credentials, delete one by id and report availability.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.dtolayer.dtos.CredentialName;
import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

@Transactional
public interface WebAuthnRestService extends RestService {

    Response getPublicKey(HttpServletRequest request, HttpServletResponse response, CredentialName credentialName);

    Response finishRegistration(HttpServletRequest request, HttpServletResponse response, String credentialJson);

    /**
     * Several methods have an overload with isReadOnlyMode for the host's read-only access mode.
     */
    Response finishRegistration(HttpServletRequest request, HttpServletResponse response, String credentialJson, boolean isReadOnlyMode);

    Response initLogin(HttpServletRequest request, HttpServletResponse response);

    Response initLogin(HttpServletRequest request, HttpServletResponse response, boolean isReadOnlyMode);

    Response finishLogin(HttpServletRequest request, HttpServletResponse response, String assertionJson, boolean remember);

    /**
     * Only finishLogin takes a remember flag in addition to isReadOnlyMode.
     */
    Response finishLogin(HttpServletRequest request, HttpServletResponse response, String assertionJson, boolean remember, boolean isReadOnlyMode);

    Response geUserCredentials(HttpServletRequest request, HttpServletResponse response);

    Response deleteUserCredential(HttpServletRequest request, HttpServletResponse response, String id);

    Response deleteUserCredential(HttpServletRequest request, HttpServletResponse response, String id, boolean isReadOnlyMode);

    /**
     * Unlike every other operation here, isAllowed receives no request or response, so its answer
     * cannot come from data passed in by the caller.
     */
    Response isAllowed();
}
