// Plain stand-in for the host framework: the SunJSSE provider.
package zero.network.internal.ssl.provider;

import zero.network.internal.ssl.JSSEProvider;

public class SunJSSEProvider implements JSSEProvider {
}
