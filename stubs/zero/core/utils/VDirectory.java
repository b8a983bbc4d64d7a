// Plain stand-in for the host framework: files under the application root.
package zero.core.utils;

import java.io.File;

public class VDirectory {

  /** @return the application root: system property zero.app.root, else the working directory */
  public static File getAppRoot() {
    return new File(System.getProperty("zero.app.root", System.getProperty("user.dir"))).getAbsoluteFile();
  }

  /** @return the file under the application root, or the absolute file; null if it does not exist */
  public static File getVFile(String path) {
    File file = new File(path);
    if (!file.isAbsolute()) {
      file = new File(getAppRoot(), path);
    }
    return file.exists() ? file : null;
  }
}
