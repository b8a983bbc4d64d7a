// Plain stand-in for the host framework: JAAS set-up, which changes nothing here.
package zero.core.security;

public class JAASConfig {

  public static void initialize() {
  }
}
