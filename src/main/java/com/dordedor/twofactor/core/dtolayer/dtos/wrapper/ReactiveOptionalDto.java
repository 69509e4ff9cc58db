package com.dordedor.twofactor.core.dtolayer.dtos.wrapper;

import java.util.Objects;

public class ReactiveOptionalDto<T, E extends Exception> {

    private final T entity;
    private final E exception;

    public ReactiveOptionalDto(DelegateI<T, E> lambdaFunc, Class<E> exceptionType) {
        T localEntity = null;
        E localAnyException = null;
        try {
            localEntity = lambdaFunc.get();
        } catch (Exception catchedException) {
            // A thrown exception not of exceptionType makes cast throw ClassCastException out of
            // this constructor.
            localAnyException = exceptionType.cast(catchedException);
        }

        //Чтобы явно указать компилятору что это финальная переменная
        entity = localEntity;
        exception = localAnyException;
    }

    /**
     * @return Возвращает обёрнутую сущность, если она не null или throw exception
     *
     * @throws E if entity is null
     */
    public T getOrThrow() throws E {
        if (Objects.isNull(entity)) {
            // A null entity with no caught exception means throw null, which raises
            // NullPointerException.
            throw exception;
        }
        return entity;
    }

    public interface DelegateI<T, E extends Exception> {
        T get() throws E;
    }
}
