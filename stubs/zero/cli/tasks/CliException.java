// Plain stand-in for the host framework: a command-line task failed.
package zero.cli.tasks;

public class CliException extends Exception {
  private static final long serialVersionUID = 1L;

  public CliException(String message) {
    super(message);
  }
}
