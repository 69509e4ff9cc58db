/*
 * Declares transactional methods that each return an error string for a mobile failure case.
 */
package com.dordedor.twofactor.core.services.servlets;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface MobileService {

    String doGetLockedError();

    String doGetWrongCodeError(String errorMessage);

    String doGetWrongCodeError();

    String doGetForcedError();

}
