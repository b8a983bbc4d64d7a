// Plain stand-in for the host framework: prints the usage text of a task from its bundle.
package zero.cli.tasks.commands;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import zero.core.context.GlobalContext;

public class Help extends ZeroBaseTask {

  /** Prints ZeroCmd.TASK and ZeroCmd.TASK.COMMAND for each command of /config/cli/tasks/TASK. */
  @Override
  public void runTask(List<String> args) {
    String task = args.get(0);
    Map<?, ?> entry = (Map<?, ?>) GlobalContext.zget("/config/cli/tasks/" + task, null);
    if (entry == null) {
      System.out.println("Unknown task: " + task);
      return;
    }
    ResourceBundle bundle = ResourceBundle.getBundle((String) entry.get("bundle"));
    System.out.println(bundle.getString("ZeroCmd." + task));
    for (Object command : (List<?>) entry.get("commands")) {
      System.out.println(bundle.getString("ZeroCmd." + task + "." + command));
    }
  }
}
