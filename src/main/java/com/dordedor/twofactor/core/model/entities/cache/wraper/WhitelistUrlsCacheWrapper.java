/*
 * Holds the configured whitelist URLs as an array that cacheUpdatedWhitelistUrls rebuilds from
 * newline-separated text. Each line is trimmed and blank lines are dropped, so "a\n  b \n\n" gives
 * [a, b]. The array stays null until the first call.
 */
package com.dordedor.twofactor.core.model.entities.cache.wraper;

import com.dordedor.twofactor.core.utils.StringUsefulUtils;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public class WhitelistUrlsCacheWrapper {
    @Getter
    private String[] whitelistUrls;


    public void cacheUpdatedWhitelistUrls(String whitelistUrls){
        this.whitelistUrls = StringUsefulUtils.splitToList(whitelistUrls, "\n")
                .stream()
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toArray(String[]::new);
    }

}
