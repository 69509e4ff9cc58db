/*
 * Builds pages of people for two-factor administration by combining a user-source lookup with the
 * stored Auth2FA records. Each public finder passes complexSearch two things: a function that
 * fetches one page of people, and a filter. complexSearch calls that function repeatedly, marks
 * each person active or inactive by whether an Auth2FA record exists for their key, and keeps
 * those the filter accepts. It stops once enough people are collected or the source has no more
 * pages. The returned page carries the source's continuation data so the caller can resume from
 * there.
 */
package com.dordedor.twofactor.core.dao;

import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPage;
import com.dordedor.twofactor.core.dtolayer.dtos.TwoFAPageRequest;
import com.dordedor.twofactor.core.model.entities.Auth2FA;
import com.dordedor.twofactor.core.services.UserActionService;
import com.dordedor.twofactor.core.services.entities.Auth2FAService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class DefaultTwoFAUsersDaoImpl implements TwoFAUsersDao {

	private final Auth2FAService auth2FAService;
	private final UserActionService userActionService;

	@Inject
	public DefaultTwoFAUsersDaoImpl(Auth2FAService auth2FAService, UserActionService userActionService) {
		this.auth2FAService = auth2FAService;
		this.userActionService = userActionService;
	}

	/**
	 * Filter used when the lookup should keep every person, active or not.
	 */
	private Predicate<PersonDTO> acceptAllTwoFAUsers() {
		return ignore -> true;
	}

	/**
	 * The loop always runs at least once, even when the request has no page info. Every accepted
	 * person from a fetched page is kept, so the result can exceed the limit: with limit 10, four
	 * matches on the first page and seven on the second give 11 people.
	 */
	private TwoFAPage<PersonDTO> complexSearch(TwoFAPageRequest pageRequest, Predicate<PersonDTO> canBeAdded,
			Function<TwoFAPageRequest, TwoFAPage<PersonDTO>> userActionServiceStrategy) {
		int personsResultLimit = pageRequest.getLimit();
		List<PersonDTO> result = new ArrayList<>(personsResultLimit);
		Object nextPageData = pageRequest.getPlatformBasedPageInfo();

		do {
			// Each round asks the source for a full limit-sized page, whatever has already been
			// collected.
			TwoFAPageRequest newPageRequest = TwoFAPageRequest.of(nextPageData, personsResultLimit);

			TwoFAPage<PersonDTO> personsPage = userActionServiceStrategy.apply(newPageRequest);

			Object[] keys = personsPage.stream().map(PersonDTO::getKey).toArray();
			// One batched Auth2FA lookup per page gives the keys of everyone who has a two-factor
			// record.
			List<String> authUserKeys = Arrays.stream(auth2FAService.getByUserKeys(keys)).map(Auth2FA::getUserKey)
					.collect(Collectors.toList());

			// Saved before filtering, so the returned continuation points past the last page
			// fetched, not past the last person kept.
			nextPageData = personsPage.getPlatformBasedPageInfo();
			for (PersonDTO person : personsPage.getResult()) {
				// A person with no matching Auth2FA key is wrapped as inactive; any match makes
				// them active.
				PersonDTO twoFAUser =
				authUserKeys.stream().noneMatch(person.getKey()::equals)
						? PersonDTO.createInactiveUser(person)
						: PersonDTO.createActiveUser(person);

				if (canBeAdded.test(twoFAUser)) {
					result.add(twoFAUser);
				}
			}
		} while (result.size() < personsResultLimit && Objects.nonNull(nextPageData));

		return new TwoFAPage<>(nextPageData, result.toArray(new PersonDTO[0]));
	}

	@Override
	public TwoFAPage<PersonDTO> findActiveUsers(TwoFAPageRequest pageRequest) {
		return complexSearch(pageRequest, PersonDTO::isActiveIn2FA, userActionService::requestedActiveUser);
	}

	@Override
	public TwoFAPage<PersonDTO> findInactiveUsers(TwoFAPageRequest pageRequest) {
		// Pages through the same requestedActiveUser source as findActiveUsers and keeps only
		// those without an Auth2FA record.
		return complexSearch(pageRequest, PersonDTO::isInactiveIn2FA, userActionService::requestedActiveUser);
	}

	@Override
	public TwoFAPage<PersonDTO> findUsers(TwoFAPageRequest pageRequest) {
		return complexSearch(pageRequest, acceptAllTwoFAUsers(), userActionService::requestedActiveUser);
	}

	@Override
	public TwoFAPage<PersonDTO> findByEmail(String email, TwoFAPageRequest pageRequest) {
		return complexSearch(pageRequest, acceptAllTwoFAUsers(),
				argPageRequest -> userActionService.findUsersByEmail(email, argPageRequest));
	}

	@Override
	public TwoFAPage<PersonDTO> findByName(String name, TwoFAPageRequest pageRequest) {
		return complexSearch(pageRequest, acceptAllTwoFAUsers(),
				argPageRequest -> userActionService.findUsers(name, argPageRequest));
	}
}
