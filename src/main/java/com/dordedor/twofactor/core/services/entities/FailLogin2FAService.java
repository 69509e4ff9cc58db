/*
 * Declares how failed two-factor logins are recorded per user and IP, how the lock state is read
 * from a user key and request, and how IP lists become text.
 */
package com.dordedor.twofactor.core.services.entities;

import com.dordedor.twofactor.core.dtolayer.dtos.IpRepresentation;
import com.dordedor.twofactor.core.model.entities.FailLogin2FA;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@Transactional
public interface FailLogin2FAService {
    FailLogin2FA add(String userKey, String ip);

    boolean isLocked(String userKey, HttpServletRequest request);
    String convertIpToString(List<IpRepresentation> ips);
}
