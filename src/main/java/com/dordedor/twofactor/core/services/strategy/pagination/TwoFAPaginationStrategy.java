/*
 * Contract that turns a users request into a page request; implementations share the fixed page
 * size below.
 */
package com.dordedor.twofactor.core.services.strategy.pagination;

import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;

public interface TwoFAPaginationStrategy {

    int USERS_LIMIT = 25;

    TwoFAPageRequest createPageRequest(TwoFAUsersRequestDTO pageRequest);

}
