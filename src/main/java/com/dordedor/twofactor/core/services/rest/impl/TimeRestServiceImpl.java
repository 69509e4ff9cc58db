/*
 * Exposes one REST endpoint that wraps the NTP service's isTimeOutOfSync result in an OK response.
 */
package com.dordedor.twofactor.core.services.rest.impl;

import com.dordedor.twofactor.core.services.NTPService;
import com.dordedor.twofactor.core.services.rest.TimeRestService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.Response;

@Named
public class TimeRestServiceImpl implements TimeRestService {
  private NTPService ntpService;

  @Inject
  public TimeRestServiceImpl(NTPService ntpService) {
    this.ntpService = ntpService;
  }

  @Override
  public Response isTimeSynchronized() {
    return ok(this.ntpService.isTimeOutOfSync());
  }
}
