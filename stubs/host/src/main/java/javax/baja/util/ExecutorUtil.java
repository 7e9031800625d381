// Stand-in of the station framework's executor helpers.
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtil
{
  /** One daemon thread, which ends after keepAlive idle and is made again for new work. */
  public static ExecutorService newSingleThreadBackgroundExecutor(String name, long keepAlive, TimeUnit unit)
  {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, keepAlive, unit, new LinkedBlockingQueue<>(), r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    });
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private ExecutorUtil() {}
}
