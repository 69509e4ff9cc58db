/*
 * Validates a new U2F device name. It must be non-blank and at most 255 characters, and no
 * existing device may share it; each failure adds its own key, so both can be reported together.
 */
package com.dordedor.twofactor.core.validation;

import com.dordedor.twofactor.core.dtolayer.dtos.U2FLoginDTO;
import com.dordedor.twofactor.core.services.entities.U2FDeviceService;
import com.dordedor.twofactor.core.validation.core.ValidationResult;
import com.dordedor.twofactor.core.validation.core.Validator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

@Named
public class U2FDeviceValidation implements Validator<U2FLoginDTO> {

    private static final int MAX_U2F_DEVICE_NAME_LENGTH = 255;

    @ComponentImport
    private final I18nResolver i18nResolver;
    private final U2FDeviceService u2FDeviceService;

    @Inject
    public U2FDeviceValidation(I18nResolver
                                       i18nResolver, U2FDeviceService u2FDeviceService) {
        this.i18nResolver = i18nResolver;
        this.u2FDeviceService = u2FDeviceService;
    }

    @Override
    public ValidationResult validate(U2FLoginDTO u2fLoginDTO) {
        ValidationResult validationResult = ValidationResult.init(i18nResolver);

        String u2fName = u2fLoginDTO.getDeviceName();
        if (StringUtils.isBlank(u2fName) || u2fName.length() > MAX_U2F_DEVICE_NAME_LENGTH) {
            validationResult.addError("auth.text.device_name_empty");
        }
        // The duplicate lookup runs even when the name failed the check above, and it uses the
        // name untrimmed, so "key " and "key" are looked up as different names; a null name is
        // passed to the service as is.
        if (u2FDeviceService.getDeviceCountByName(u2fName) != 0) {
            validationResult.addError("auth.text.you-have-device-name");
        }

        return validationResult;
    }

}
