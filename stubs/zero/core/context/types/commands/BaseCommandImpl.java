// Plain stand-in for the host framework: a command that answers global context reads under its path.
package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

public abstract class BaseCommandImpl {

  /** Called on a gcMiss event; leaves the command that answers in /event/result. */
  public abstract void onGcMiss();

  /** @return the value for the path that follows the handler's path */
  public abstract <V> V get(ParsedURI parsedUri);
}
