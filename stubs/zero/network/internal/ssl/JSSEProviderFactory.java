// Plain stand-in for the host framework: picks the JSSE provider that is installed.
package zero.network.internal.ssl;

import java.security.Security;

import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

public class JSSEProviderFactory {

  public static JSSEProvider getInstance() {
    return (Security.getProvider("IBMJSSE2") != null) ? new IBMJSSE2Provider() : new SunJSSEProvider();
  }
}
