package com.dordedor.twofactor.core.dtolayer.dtos;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * Used for paginating requests
 * Subsequent request should use parmeters values of response type of the previous call to navigate.
 */
@Getter
public class TwoFAPageRequest {
    /**
     * This object depends on how the platform is used and what the implementing class of interface {@link PlatformUserDetails} returns.
     * It is basically used to navigate page index.
     * NOTE: There should only be one response type per application which can be post processed to a dto.
     */
    private final Object platformBasedPageInfo;
    private final int limit;

    /**
     * Both values are stored as given, with no check on limit.
     */
    public TwoFAPageRequest(@Nullable Object platformBasedPageInfo, int limit) {
        this.platformBasedPageInfo = platformBasedPageInfo;
        this.limit = limit;
    }

    /**
     * Returns empty when the page info is null or not an instance of type, so asking for the wrong
     * class gives no value instead of a ClassCastException.
     */
    public <T> Optional<T> getTypedPlatformContext(Class<T> type) {
        return Optional.ofNullable(this.platformBasedPageInfo)
                .filter(type::isInstance)
                .map(type::cast);
    }

    public static TwoFAPageRequest of(@Nullable Object platformSpecificData, int limit) {
        return new TwoFAPageRequest(platformSpecificData, limit);
    }
}
