// Plain stand-in for the host framework: a task of the zero command.
package zero.cli.tasks.commands;

import java.io.File;
import java.util.List;

import zero.cli.tasks.CliException;
import zero.core.utils.VDirectory;

public abstract class ZeroBaseTask {

  public abstract void runTask(List<String> args) throws CliException;

  public File getResolvedAppRoot() {
    return VDirectory.getAppRoot();
  }
}
