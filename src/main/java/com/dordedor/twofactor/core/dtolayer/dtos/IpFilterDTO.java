/*
 * A Lombok data holder for an IP filter entry, made up of a local flag, a name, configuration text
 * and a numeric id.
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
public class IpFilterDTO {
  private boolean local;
  private String ipName;
  private String ipConfig;
  private int id;
}
