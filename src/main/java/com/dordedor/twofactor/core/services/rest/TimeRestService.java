/*
 * Declares one parameterless REST check that reports whether time is synchronized.
 */
package com.dordedor.twofactor.core.services.rest;

import com.dordedor.twofactor.core.services.rest.core.RestService;
import com.atlassian.activeobjects.tx.Transactional;

import javax.ws.rs.core.Response;

@Transactional
public interface TimeRestService extends RestService {

    Response isTimeSynchronized();

}
