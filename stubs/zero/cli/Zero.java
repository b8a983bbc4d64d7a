// Plain stand-in for the host framework: the launcher of the zero command, run from an application's root.
package zero.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.ShutdownCounter;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.utils.VDirectory;
import zero.management.appconfig.Application;
import zero.util.MapStack;

public class Zero {
  private static final Logger _logger = Logger.getLogger(Zero.class.getName());

  public static void main(String[] args) throws Exception {
    System.exit(run(System.in, args));
  }

  /** Loads the module's config from the class path, then the application's config/zero.config. */
  public static void loadConfig() throws IOException {
    GlobalContext.getContext().clear();
    Enumeration<URL> modules = Zero.class.getClassLoader().getResources("config/zero.config");
    while (modules.hasMoreElements()) {
      URL url = modules.nextElement();
      ConfigLoader.loadFile(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8), url.toString(), GlobalContext.getContext(), new MapStack(2));
    }
    File app = new File(VDirectory.getAppRoot(), "config/zero.config");
    if (app.isFile()) {
      ConfigLoader.loadFile(new FileReader(app, StandardCharsets.UTF_8), app.getPath(), GlobalContext.getContext(), new MapStack(2));
    }
  }

  /** Runs start, or the task of /config/cli/tasks/TASK with the remaining arguments. */
  public static int run(InputStream in, String... args) throws Exception {
    loadConfig();
    if (args.length == 0) {
      System.out.println("Usage: zero start | zero TASK [ARGUMENTS]");
      return 1;
    }
    if (args[0].equals("start")) {
      return start(in);
    }
    Map<?, ?> task = (Map<?, ?>) GlobalContext.zget("/config/cli/tasks/" + args[0], null);
    if (task == null) {
      System.out.println("Unknown task: " + args[0]);
      return 1;
    }
    ZeroBaseTask instance = (ZeroBaseTask) Class.forName((String) task.get("class")).getConstructor().newInstance();
    instance.runTask(new ArrayList<String>(Arrays.asList(args).subList(1, args.length)));
    return 0;
  }

  /**
   * Takes the application lock, fires startDaemon and timer every /config/timer/interval seconds,
   * prints the value of each global context path read from the input, and on stop or the end of
   * the input fires stop and waits for the shutdown to finish.
   */
  private static int start(InputStream in) throws Exception {
    FileLock lock = Application.getApplication(VDirectory.getAppRoot()).lock();
    if (lock == null) {
      System.out.println("The application is already running");
      return 1;
    }
    EventEngine.fire("startDaemon", null);
    long interval = ((Number) GlobalContext.zget("/config/timer/interval", 5)).longValue();
    ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    timer.scheduleWithFixedDelay(() -> {
      try {
        EventEngine.fire("timer", null);
      }
      catch (RuntimeException e) {
        _logger.log(Level.SEVERE, "timer", e);
      }
    }, interval, interval, TimeUnit.SECONDS);
    BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
      if (!line.trim().isEmpty()) {
        System.out.println(GlobalContext.zget(line.trim(), null));
      }
    }
    timer.shutdown();
    timer.awaitTermination(1, TimeUnit.MINUTES);
    EventEngine.fire("stop", null);
    ShutdownCounter.awaitShutdown();
    lock.release();
    lock.channel().close();
    return 0;
  }
}
