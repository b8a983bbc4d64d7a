// Plain stand-in for the host framework: fills in subject details, which changes nothing here.
package zero.core.security;

import javax.security.auth.Subject;

public class TokenService {

  public static void populateSubjectInfo(Subject subject) {
  }
}
