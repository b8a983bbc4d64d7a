// Plain stand-in for the host framework: the variable scopes of a config load, unused here.
package zero.util;

public class MapStack {

  public MapStack(int depth) {
  }
}
