// Plain stand-in for the host framework: the arguments of a command-line task.
package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {
  private final List<String> arguments = new ArrayList<String>();

  public void parse(List<String> args) {
    arguments.clear();
    arguments.addAll(args);
  }

  /** @return the arguments, in a list the caller may change */
  public List<String> getArguments() {
    return arguments;
  }
}
