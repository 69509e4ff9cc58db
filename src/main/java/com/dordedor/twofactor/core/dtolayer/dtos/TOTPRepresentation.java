/*
 * Carries one user's TOTP details as a Lombok data class with accessors, a builder and both
 * constructors.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contains totp related details
 *
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TOTPRepresentation {
    private Long userId;
    private String secretKey;
    /**
     * Primitive flags default to false when not set through the builder, while userId stays null.
     */
    private boolean active;
    private boolean confirmed;
    private String userKey;
    private String username;
}
