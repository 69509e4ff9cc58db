/*
 * Holds one logged action as plain strings, with the date kept as text, plus Lombok accessors,
 * builder and constructors.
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
public class LogActionDTO {

    private String username;
    private String date;
    private String action;
    private String userIp;
    private String adminUsername;

}
