/*
 * ActiveObjects entity for a remember-me record: a hash, an EXPIRED_DATE timestamp and the owning
 * user key in USER_KEY.
 */
package com.dordedor.twofactor.core.model.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

public interface RememberMe extends Entity {
    String getHash();
    void setHash(String val);
    @Accessor("EXPIRED_DATE")
    Date getExpiredDate();
    @Mutator("EXPIRED_DATE")
    void setExpiredDate(Date val);
    @Accessor("USER_KEY")
    String getUserKey();
    @Mutator("USER_KEY")
    void setUserKey(String val);
}
