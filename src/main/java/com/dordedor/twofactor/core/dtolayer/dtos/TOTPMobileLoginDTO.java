/*
 * Mutable pair of username and TOTP code, built through Lombok's builder or set field by field
 * after the no-arg constructor.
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
public class TOTPMobileLoginDTO {
  private String username;
  private String code;
}
