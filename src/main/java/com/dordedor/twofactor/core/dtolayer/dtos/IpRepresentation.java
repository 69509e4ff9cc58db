/*
 * A read-only pair of an IP string and a header string, set only by the constructor and with no
 * setters.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

public class IpRepresentation {

  private String ip;
  private String header;

  public IpRepresentation(String ip, String header) {
    this.ip = ip;
    this.header = header;
  }

  public String getIp() {
    return ip;
  }

  public String getHeader() {
    return header;
  }
}
