// Plain stand-in for the host framework: the JSSE provider in use.
package zero.network.internal.ssl;

public interface JSSEProvider {
}
