/*
 * A generic Lombok holder that pairs a list of entities of type T with a page count.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaginationWrapper<T> {
  private long pageCount;

  private List<T> entities;
}
