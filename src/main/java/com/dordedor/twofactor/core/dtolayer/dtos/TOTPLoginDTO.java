/*
 * A Lombok data holder for a TOTP login submission: the entered code, a remember-me flag and
 * atl_token.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TOTPLoginDTO {
  private String code;
  private boolean rememberMe;
  private String atl_token;
}
