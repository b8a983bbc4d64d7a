// Plain stand-in for the host framework: the value path that follows a command's path.
package zero.core.context.uri;

public class ParsedURI {
  private final String valuePath;
  private int offset;

  public ParsedURI(String valuePath) {
    this.valuePath = valuePath;
  }

  public boolean hasRemainingValuePath() {
    return offset < valuePath.length();
  }

  /** @return the value path from the current offset */
  public String getValuePath() {
    return valuePath.substring(Math.min(offset, valuePath.length()));
  }

  public void setValuePathOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public String toString() {
    return valuePath;
  }
}
