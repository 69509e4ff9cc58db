package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Holds the device token data. This is sent from the client device
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class U2FLoginDTO {
    private String tokenResponse;
    private String deviceName;
    /**
     * Defaults to false when not set, both through the builder and the no-args constructor.
     */
    private boolean rememberMe;
}
