/*
 * Wraps a single logger date kept as a string, with Lombok accessors, builder and constructors.
 */
package com.dordedor.twofactor.core.dtolayer.dtos.logger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoggerDateDTO {

    private String loggerDate;

}
