/*
 * Mutable holder for one name, with Lombok accessors and a no-arg constructor.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CredentialName {
  private String name;
}
