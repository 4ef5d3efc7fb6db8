package app.tts;

import android.os.Handler;
import android.os.Looper;

import d2.d_2;
import d2.e_2;

public abstract class MainHandler {
  private static final d_2 handlerLazy = e_2.a(() -> createMainHandler());

  public static final Handler getHandler() {
    return readHandler();
  }

  private static final Handler readHandler() {
    return (Handler) handlerLazy.getValue();
  }

  /**
   * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
   * thread calls getHandler.
   */
  private static final Handler createMainHandler() {
    Looper mainLooper = Looper.getMainLooper();
    Handler mainHandler = new Handler(mainLooper);
    return mainHandler;
  }
}
