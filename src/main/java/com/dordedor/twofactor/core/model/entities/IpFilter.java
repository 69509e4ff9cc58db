/*
 * ActiveObjects entity for one IP filter entry: an address, a display name and an IS_LOCAL flag,
 * stored under the column names given in the annotations.
 */
package com.dordedor.twofactor.core.model.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

public interface IpFilter extends Entity {
    @Accessor("Ipaddress")
    String getIpAddress();
    @Mutator("Ipaddress")
    void setIpAddress(String val);

    @Accessor("Ipname")
    String getIpName();
    @Mutator("Ipname")
    void setIpName(String val);
    @Accessor("IS_LOCAL")
    boolean isLocalIp();
    @Mutator("IS_LOCAL")
    void setLocalIp(boolean val);
}
