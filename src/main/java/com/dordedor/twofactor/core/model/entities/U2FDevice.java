/*
 * ActiveObjects entity for one registered U2F device of a user: user key, username and user id, a
 * display name, the registration data as JSON text and a creation date. Like Auth2FA, it declares
 * an index named performance over the three user columns. REGISTERDATAJSON is an unbounded text
 * column, so long registration payloads fit.
 */
package com.dordedor.twofactor.core.model.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes(@Index(name = "performance", methodNames={"getUserKey", "getUsername", "getUserId"}))
public interface U2FDevice extends Entity {
    @Accessor("USERKEY")
    String getUserKey();
    @Mutator("USERKEY")
    void setUserKey(String val);

    @Accessor("USERNAME")
    String getUsername();

    @Mutator("USERNAME")
    void setUsername(String val);

    @Accessor("USERID")
    Long getUserId();

    @Mutator("USERID")
    void setUserId(Long val);

    String getName();
    void setName(String val);

    @StringLength(StringLength.UNLIMITED)
    @Accessor(value = "REGISTERDATAJSON")
    String getRegisterDataJson();

    @Mutator(value = "REGISTERDATAJSON")
    void setRegisterDataJson(String registerDataJson);

    @Accessor(value = "CREATEDAT")
    Date getCreatedAt();

    @Mutator(value = "CREATEDAT")
    void setCreatedAt(Date createdAt);
}
