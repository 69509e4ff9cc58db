/*
 * Flat view of one registered security-key device: its id, display name, creation date as text,
 * and the owning user by id, key and name, with a Lombok builder, constructors and accessors.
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
public class U2FDeviceRepresentation {
  private int id;
  private String name;
  private String creationDate;
  /**
   * Boxed Long, so unlike id it can be left null.
   */
  private Long userId;
  private String userKey;
  private String username;
  /**
   * Set for old U2F devices, left false for WebAuthn credentials.
   */
  private boolean deprecated;
}
