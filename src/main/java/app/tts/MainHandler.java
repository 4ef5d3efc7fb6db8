/*
 * Provides one process-wide Handler on the main looper, created on the first getHandler call
 * through Kotlin's lazy, whose default mode initializes it once across threads.
 */
package app.tts;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class MainHandler {
  private static final Lazy handlerLazy = LazyKt.lazy(() -> createMainHandler());

  public static final Handler getHandler() {
    return readHandler();
  }

  private static final Handler readHandler() {
    return (Handler) handlerLazy.getValue();
  }

  private static final Handler createMainHandler() {
    return new Handler(Looper.getMainLooper());
  }
}
