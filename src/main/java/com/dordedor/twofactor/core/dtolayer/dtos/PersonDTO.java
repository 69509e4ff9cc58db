/*
 * Immutable person record carrying a 2FA active flag; the static factories return a new copy that
 * differs only in that flag and leave the source untouched, and isInactiveIn2FA is simply the
 * negation of the flag.
 */
package com.dordedor.twofactor.core.dtolayer.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class PersonDTO {
  private String key;
  private String username;
  private String email;
  private boolean activeIn2FA;

  public boolean isInactiveIn2FA() {
    return !activeIn2FA;
  }

  public static PersonDTO createActiveUser(PersonDTO person) {
    return copy(person, true);
  }

  public static PersonDTO createInactiveUser(PersonDTO person) {
    return copy(person, false);
  }

  /**
   * Copies key, username and email field by field into a new instance; a null person throws
   * NullPointerException at the first getter.
   */
  private static PersonDTO copy(PersonDTO person, boolean activeIn2FA) {
    return new PersonDTO(person.getKey(), person.getUsername(), person.getEmail(), activeIn2FA);
  }
}
