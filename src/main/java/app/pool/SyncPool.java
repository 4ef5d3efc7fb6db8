package app.pool;

import androidx.core.util.Pools;

import kotlin.jvm.internal.Intrinsics;

/**
 * A synchronized version of [Pool]. Guarantees that only one thread at a time
 * can acquire or release an instance.
 */
public class SyncPool<T> extends Pools.SimplePool<T> {

  /**
   * Private monitor, so outside code locking on the pool cannot contend with or interleave acquire
   * and release.
   */
  private final Object lock = new Object();

  public SyncPool(int poolSize) {
    super(poolSize);
  }

  @Override
  public boolean release(T instance) {
    Intrinsics.checkNotNullParameter(instance, "instance");
    synchronized (lock) {
      return super.release(instance);
    }
  }

  @Override
  public T acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }
}
