/*
 * Returns one page of two-factor users for an admin listing. The pagination strategy first turns
 * the request DTO into a page request. Then exactly one DAO query is chosen: a name or email
 * search when a search value is present, otherwise a filter by user state.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dao.TwoFAUsersDao;
import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;
import com.dordedor.twofactor.core.services.TwoFAUserService;
import com.dordedor.twofactor.core.services.strategy.pagination.TwoFAPaginationStrategy;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.poi.util.StringUtil;

@Named
public class TwoFAUserServiceImpl implements TwoFAUserService {

    private final TwoFAUsersDao twoFAUsersDao;

    private final TwoFAPaginationStrategy twoFAPaginationStrategy;

    @Inject
    public TwoFAUserServiceImpl(TwoFAUsersDao twoFAUsersDao, TwoFAPaginationStrategy twoFAPaginationStrategy) {
        this.twoFAUsersDao = twoFAUsersDao;
        this.twoFAPaginationStrategy = twoFAPaginationStrategy;
    }

    @Override
    public TwoFAPage<PersonDTO> getRequested2FAUsers(TwoFAUsersRequestDTO requestDTO) {
        // The page request is built before branching, so every query shares the same paging.
        TwoFAPageRequest pageRequest = twoFAPaginationStrategy.createPageRequest(requestDTO);

        // A non-blank search value takes priority, and the user state is not passed to either
        // search query. Any searchBy other than USER_NAME searches by email.
        if (StringUtil.isNotBlank(requestDTO.getSearchValue())) {
            if (requestDTO.getSearchBy() == TwoFAUsersRequestDTO.SearchBy.USER_NAME) {
                return twoFAUsersDao.findByName(requestDTO.getSearchValue(), pageRequest);
            } else {
                return twoFAUsersDao.findByEmail(requestDTO.getSearchValue(), pageRequest);
            }
        } else {
            // Runs only for a blank search value; any state other than ONLY_ACTIVE or
            // ONLY_INACTIVE lists all users.
            switch (requestDTO.getUserState()) {
                case ONLY_ACTIVE:
                    return twoFAUsersDao.findActiveUsers(pageRequest);
                case ONLY_INACTIVE:
                    return twoFAUsersDao.findInactiveUsers(pageRequest);
                default:
                    return twoFAUsersDao.findUsers(pageRequest);
            }
        }
    }
}
