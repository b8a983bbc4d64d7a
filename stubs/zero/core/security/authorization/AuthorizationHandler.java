// Plain stand-in for the host framework: authorizes the subject of the current event.
package zero.core.security.authorization;

import java.security.Principal;
import java.util.List;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;

public class AuthorizationHandler {

  /**
   * Sets /event/isAuthorized: true where /config/security/authorizedUsers is absent, else true only
   * if /event/subject has a principal named in that list.
   */
  public void onAuthorize() {
    List<?> users = (List<?>) GlobalContext.zget("/config/security/authorizedUsers", null);
    Subject subject = (Subject) GlobalContext.zget("/event/subject", null);
    boolean authorized = (users == null);
    if (!authorized && subject != null) {
      for (Principal principal : subject.getPrincipals()) {
        authorized |= users.contains(principal.getName());
      }
    }
    GlobalContext.zput("/event/isAuthorized", authorized);
  }
}
