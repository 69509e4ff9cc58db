/*
 * Holds a two-factor settings record, mostly as text flags and text lists, and builds it from a
 * JSON string. Lombok supplies accessors, constructors, a builder, equality and string form, while
 * a single shared Jackson mapper does the parsing.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Jackson needs the no-argument constructor to create the object, and the builder uses the
 * all-arguments one. Ignoring unknown properties means extra keys in the JSON are skipped rather
 * than making parsing fail.
 */
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
@ToString
@Data
@Builder
public class ConfigDTO {

    private String[] whitelistId;
    private String authKeySize;
    private String authTimeStep;
    private String authLabel;
    private String rememberMeExpireHours;
    private String  authForceType;
    private String[] authForceGroupsList;
    private String[] whitelistNameSetting;
    private String[] whitelistIpSetting;
    private String authLoggerEnable;
    private String authU2FEnable;
    private String authIpWhitelistEnable;
    private String authRememberMeEnable;
    private String authDuoEnable;
    private Boolean[] whitelistIpConfig;
    private String  oauthWhitelistEnable;
    private String[] authForceAllExceptGroupsList;
    private String authBruteForceEnable;
    private String numberAttempts;
    private String lockoutPeriod;
    private String autoLoginEnable;
    private String hideDeactivate2fa;
    private String hide2faInServiceDesk;
    private String authPermissionType;
    private String permissionLimitationType;
    private String[] authPermissionGroupsList;
    private String[] authPermissionUsersList;
    private String authTrustedBulkEnable;
    private String[] limitationGroupsList;
    private String[] limitationUsersList;
    private String restEndpointsRestriction;
    private String webAuthnAttestationType;
    private String webAuthnAuthenticatorType;
    private String webAuthnUserVerification;
    /**
     * As a primitive, this is false when its key is absent from the JSON, whereas every other
     * field stays null.
     */
    private boolean webAuthnResidentKey;
    private String whitelistUrls;
    private String allowedToSkimByPlugin;
    private String[] directoriesList;
    private String[] authForceAllExceptDirectoriesList;

    /**
     * Being static, the mapper is left out of equals, hashCode and toString, and every call reuses
     * it.
     */
    private static final ObjectMapper JACKSON_OBJECT_MAPPER = new ObjectMapper();

    /**
     * Malformed JSON raises JsonProcessingException instead of returning a partly filled object.
     */
    public static ConfigDTO buildConfigDTO(String source) throws JsonProcessingException {
        return JACKSON_OBJECT_MAPPER.readValue(source, ConfigDTO.class);
    }

}
