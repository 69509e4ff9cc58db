/*
 * ActiveObjects entity recording one failed 2FA attempt: the user key, the time in CREATEDAT and
 * the client IP address, each in an explicitly named column.
 */
package com.dordedor.twofactor.core.model.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

public interface FailLogin2FA extends Entity {
    @Accessor("USERKEY")
    String getUserKey();
    @Mutator("USERKEY")
    void setUserKey(String val);

    @Accessor("CREATEDAT")
    Date getCreatedAt();
    @Mutator("CREATEDAT")
    void setCreatedAt(Date val);


    @Accessor("IP_ADDRESS")
    String getIpAddress();
    @Mutator("IP_ADDRESS")
    void setIpAddress(String val);
}
