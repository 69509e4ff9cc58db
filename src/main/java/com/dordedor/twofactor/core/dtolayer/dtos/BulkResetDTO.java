/*
 * Carries a reset request's type and two arrays of group names, with Lombok-generated accessors,
 * constructors and a builder.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class BulkResetDTO {

  private String type;
  private String[] groups;
  private String[] expectGroups;

}
