/*
 * Serializable snapshot of an Auth2FA row's active and confirmed flags, so a cache can hold the
 * values without keeping the entity. A null entity yields false for both flags, so callers need no
 * null check. Lombok generates the isActive() and isConfirmed() getters.
 */
package com.dordedor.twofactor.core.model.entities.cache.wraper;

import com.dordedor.twofactor.core.model.entities.Auth2FA;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;

public class Auth2FACacheWrapper implements Serializable {
    @Getter
    private final boolean isActive;
    @Getter
    private final boolean isConfirmed;


    public Auth2FACacheWrapper(Auth2FA auth2FA){
        if(Objects.nonNull(auth2FA)){
            isActive = auth2FA.getActive();
            isConfirmed = auth2FA.getConfirmed();
        }else{
            isActive = false;
            isConfirmed = false;
        }
    }
}
