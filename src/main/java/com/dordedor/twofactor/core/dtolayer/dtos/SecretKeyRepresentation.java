/*
 * An immutable pair of an integer authenticator key and a string key, both final and set once by
 * the constructor.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

public class SecretKeyRepresentation {

  private final int authenticatorKey;
  private final String key;

  public SecretKeyRepresentation(int authenticatorKey, String key) {
    this.authenticatorKey = authenticatorKey;
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public int getAuthenticatorKey() {
    return authenticatorKey;
  }
}
