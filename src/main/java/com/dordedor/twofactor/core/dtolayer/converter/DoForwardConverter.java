/*
 * One-way entity-to-DTO mapping; doForwardList applies doForward to each element in order and
 * collects the results into a new list.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import java.util.List;
import java.util.stream.Collectors;

public interface DoForwardConverter<E, D> {

	D doForward(E entity);

	default List<D> doForwardList(List<E> entities) {
		return entities.stream()
				.map(this::doForward)
				.collect(Collectors.toList());
	}

}
