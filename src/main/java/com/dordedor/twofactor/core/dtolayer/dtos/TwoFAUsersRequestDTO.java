package com.dordedor.twofactor.core.dtolayer.dtos;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Used to filter user details
 */
@Data
@NoArgsConstructor
public class TwoFAUsersRequestDTO {
    private String searchValue;
    /**
     * Neither field has a default, so both are null on a new instance.
     */
    private SearchBy searchBy;
    private UserState userState;
    /**
     * May be null, for example on the first request when there is no next page yet.
     */
    @Nullable
    private Map<String, Object> platformBasedNextPageInfo;

    public enum SearchBy {
        USER_NAME, USER_EMAIL;
    }

    public enum UserState {
        /**
         * Will search for only active user
         */
        ONLY_ACTIVE,

        /**
         * Will search for only inactive user.
         */
        ONLY_INACTIVE,

        /**
         * Will search for all user, active or inactive.
         */
        SHOW_ALL
    }


}
