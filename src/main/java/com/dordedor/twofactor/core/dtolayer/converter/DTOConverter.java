/*
 * Two-way mapping in which doForward turns a DTO into an entity and doBackward does the reverse.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

public interface DTOConverter<E, D> {

	E doForward(D dto);

	D doBackward(E entity);
}
