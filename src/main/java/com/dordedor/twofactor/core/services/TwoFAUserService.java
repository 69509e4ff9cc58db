/*
 * Returns one page of PersonDTO entries for the users matched by a TwoFAUsersRequestDTO.
 */
package com.dordedor.twofactor.core.services;

import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAUsersRequestDTO;

public interface TwoFAUserService {

    TwoFAPage<PersonDTO> getRequested2FAUsers(TwoFAUsersRequestDTO twoFAUsersRequestDTO);
}
