/*
 * Declares paged user lookups for two-factor administration; each call takes a page request and
 * returns a page of PersonDTO. The Active Objects Transactional annotation runs the calls in a
 * transaction.
 */
package com.dordedor.twofactor.core.dao;

import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface TwoFAUsersDao {

	TwoFAPage<PersonDTO> findActiveUsers(TwoFAPageRequest pageRequest);

	TwoFAPage<PersonDTO> findInactiveUsers(TwoFAPageRequest pageRequest);

	TwoFAPage<PersonDTO> findUsers(TwoFAPageRequest pageRequest);

	TwoFAPage<PersonDTO> findByEmail(String email, TwoFAPageRequest pageRequest);

	TwoFAPage<PersonDTO> findByName(String name, TwoFAPageRequest pageRequest);

}
