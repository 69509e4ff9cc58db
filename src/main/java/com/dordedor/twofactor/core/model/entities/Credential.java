/*
 * ActiveObjects entity in table CREDENTIAL that ties a user key to a stored public key credential:
 * the PUBLIC_KEY_COSE value, key type, key id, user identity id, creation date and a name. Each
 * getter and setter pair names the same column explicitly, so renaming a column means changing
 * both. Fields marked StringLength.UNLIMITED get unbounded text columns instead of the default
 * limited string length.
 */
package com.dordedor.twofactor.core.model.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CREDENTIAL")
public interface Credential extends Entity {
    
    @Accessor(value = "USER_KEY")
    String getUserKey();
    @Mutator("USER_KEY")
    void setUserKey(String userKey);

    @StringLength(StringLength.UNLIMITED)
    @Accessor(value = "PUBLIC_KEY_COSE")
    String getPublicKeyCose();
    @StringLength(StringLength.UNLIMITED)
    @Mutator("PUBLIC_KEY_COSE")
    void setPublicKeyCose(String publicKeyCose);

    @Accessor(value = "KEY_TYPE")
    String getType();
    @Mutator("KEY_TYPE")
    void setType(String type);

    @StringLength(StringLength.UNLIMITED)
    @Accessor(value = "KEY_ID")
    String getKeyId();
    @StringLength(StringLength.UNLIMITED)
    @Mutator("KEY_ID")
    void setKeyId(String keyId);

    @StringLength(StringLength.UNLIMITED)
    @Accessor(value = "USER_IDENTITY_ID")
    String getUserIdentityId();
    @StringLength(StringLength.UNLIMITED)
    @Mutator("USER_IDENTITY_ID")
    void setUserIdentityId(String userIdentityId);

    @Accessor(value = "CREATEDAT")
    Date getCreatedAt();
    @Mutator("CREATEDAT")
    void setCreatedAt(Date createdAt);

    @Accessor(value = "NAME")
    String getName();
    @Mutator("NAME")
    void setName(String name);

}
