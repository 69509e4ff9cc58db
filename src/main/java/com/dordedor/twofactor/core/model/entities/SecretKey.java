/*
 * ActiveObjects entity pairing an int AUTHID column with a key string in a default-named column.
 */
package com.dordedor.twofactor.core.model.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

public interface SecretKey extends Entity {
    @Accessor("AUTHID")
    int getAuthId();
    @Mutator("AUTHID")
    void setAuthId(int val);
    String getKey();
    void setKey(String val);
}
