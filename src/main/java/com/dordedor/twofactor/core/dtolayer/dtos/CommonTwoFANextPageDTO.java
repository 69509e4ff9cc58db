/*
 * Builds a page number from a JSON map, and reads that number back out of a page request's typed
 * platform context, where zero is the default.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CommonTwoFANextPageDTO {

  private final int page;

  public static CommonTwoFANextPageDTO fromJson(Map<String, Object> json) {
    if( Objects.isNull(json)) {
      return null;
    }

    // If the "page" value is not an Integer, the cast throws ClassCastException; if the key is
    // absent, unboxing the null throws NullPointerException.
    return new CommonTwoFANextPageDTO((Integer) json.get("page"));
  }

  public static int getPageValueFromPageRequest(TwoFAPageRequest requestDTO) {
    int currentPage = 0;
    Optional<CommonTwoFANextPageDTO> nextPageData = requestDTO.getTypedPlatformContext(CommonTwoFANextPageDTO.class);
    if (nextPageData.isPresent()) {
      currentPage = nextPageData.get().getPage();
    }
    return currentPage;
  }
}
