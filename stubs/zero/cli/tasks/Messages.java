// Plain stand-in for the host framework: fills message arguments.
package zero.cli.tasks;

public class Messages {

  /** @return the message with each {N} replaced by argument N */
  public static String bind(String message, Object... args) {
    for (int i = 0; args != null && i < args.length; i++) {
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return message;
  }
}
