/*
 * ActiveObjects entity holding a user's 2FA setting: user key, username, numeric user id, an
 * active flag, a confirmed flag and a key string. Only the USERKEY and USERID column names are
 * pinned by annotations; the others follow ActiveObjects defaults.
 */
package com.dordedor.twofactor.core.model.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Indexes(@Index(name = "performance", methodNames={"getUserKey", "getUsername", "getUserId"}))
public interface Auth2FA extends Entity {
    @Accessor("USERKEY")
    String getUserKey();
    @Mutator("USERKEY")
    void setUserKey(String val);

    String getUsername();
    void setUsername(String val);

    @Accessor("USERID")
    Long getUserId();

    @Mutator("USERID")
    void setUserId(Long val);


    boolean getActive();
    void setActive(boolean val);
    String getKey();
    void setKey(String val);
    boolean getConfirmed();
    void setConfirmed(boolean val);
}
