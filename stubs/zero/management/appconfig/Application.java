// Plain stand-in for the host framework: an application's run state, held as a lock on a file in its root.
package zero.management.appconfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class Application {
  public enum Status {
    STARTED, STOPPED
  }

  private final File lockFile;

  private Application(File root) {
    lockFile = new File(root, ".zero.lock");
  }

  public static Application getApplication(File root) {
    return new Application(root);
  }

  /** Takes the application lock for a launcher that runs the application; null if it is taken. */
  public FileLock lock() throws IOException {
    FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
    try {
      FileLock lock = channel.tryLock();
      if (lock == null) {
        channel.close();
      }
      return lock;
    }
    catch (OverlappingFileLockException e) {
      channel.close();
      return null;
    }
  }

  /** @return STARTED while a launcher holds the application lock, else STOPPED */
  public Status getStatus() {
    if (!lockFile.exists()) {
      return Status.STOPPED;
    }
    try {
      FileLock lock = lock();
      if (lock == null) {
        return Status.STARTED;
      }
      lock.channel().close();
      return Status.STOPPED;
    }
    catch (IOException e) {
      return Status.STARTED;
    }
  }
}
