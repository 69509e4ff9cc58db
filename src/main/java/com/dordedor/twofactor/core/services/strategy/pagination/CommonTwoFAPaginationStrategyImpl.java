/*
 * Builds the page request for a 2FA users listing. It parses the caller's JSON next-page info into
 * a CommonTwoFANextPageDTO and pairs it with the shared USERS_LIMIT of 25.
 */
package com.dordedor.twofactor.core.services.strategy.pagination;

import com.dordedor.twofactor.core.dtolayer.dtos.CommonTwoFANextPageDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;

public class CommonTwoFAPaginationStrategyImpl implements TwoFAPaginationStrategy {

    @Override
    public TwoFAPageRequest createPageRequest(TwoFAUsersRequestDTO requestDTO) {
        CommonTwoFANextPageDTO previousPageRequestDTO =
                CommonTwoFANextPageDTO.fromJson(requestDTO.getPlatformBasedNextPageInfo());
        return TwoFAPageRequest.of(previousPageRequestDTO, USERS_LIMIT);
    }

}
