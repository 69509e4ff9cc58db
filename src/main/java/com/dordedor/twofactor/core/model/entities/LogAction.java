/*
 * ActiveObjects entity for an audit log row: the acting username, a date, the action type, the
 * user IP and an admin username. Username and date use default column names; the others are pinned
 * by annotations.
 */
package com.dordedor.twofactor.core.model.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

public interface LogAction extends Entity {
    String getUsername();
    void setUsername(String val);

    Date getDate();
    void setDate(Date val);
    @Accessor("ACTIONTYPE")
    String getActionType();
    @Mutator("ACTIONTYPE")
    void setActionType(String val);
    @Accessor("USERIP")
    String getUserIP();
    @Mutator("USERIP")
    void setUserIP(String val);

    @Accessor("ADMIN_USERNAME")
    String getAdminUsername();
    @Mutator("ADMIN_USERNAME")
    void setAdminUsername(String val);
}
