package app.livespeech;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Issues the side effect in [effect] at most once for the lifetime of this instance, and never unless
 * [isActive] is true.
 */
public final class SendOnce {

  // Read and written only while holding the instance's monitor (see synchronized on send).
  private boolean delivered;

  /**
   * @return true if this call performed the effect, false if it did not (because isActive was false or
   *   effect was already delivered in a previous call, in this thread or another).
   */
  public final synchronized boolean send(boolean isActive, Function0 effect) {
    Intrinsics.checkNotNullParameter(effect, "send");
    if (!delivered && isActive) {
      // Set before invoking effect, so an effect that throws or re-enters send still counts as
      // delivered and never repeats.
      delivered = true;
      effect.invoke();
      return true;
    }
    return false;
  }
}
