package com.dordedor.twofactor.core.dtolayer.dtos;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result wrapper containing the result of the given two fa request
 */
@AllArgsConstructor
@Getter
public class TwoFAPage<T> {
    /**
     * This object depends on how the platform is used and what the implementing class of interface {@link PlatformUserDetails} returns.
     * It is basically used to navigate page index.
     * NOTE: There should only be one response type per version of the application which can be post processed to a dto.
     */
    @Nullable
    private final Object platformBasedPageInfo;
    private final T[] result;

    /**
     * Arrays.stream throws NullPointerException if the result array is null.
     */
    public Stream<T> stream() {
        return Arrays.stream(result);
    }

    public static <T> TwoFAPage<T> emptyPage(Class<T> type) {
        // Array.newInstance builds a real array of the given class, so the unchecked cast holds;
        // the page has no page info and zero results.
        return new TwoFAPage<T>(null, (T[]) Array.newInstance(type, 0));
    }
}
