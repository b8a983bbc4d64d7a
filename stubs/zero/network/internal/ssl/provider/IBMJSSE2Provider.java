// Plain stand-in for the host framework: the IBMJSSE2 provider.
package zero.network.internal.ssl.provider;

import zero.network.internal.ssl.JSSEProvider;

public class IBMJSSE2Provider implements JSSEProvider {
}
