/*
 * Collects IPC counters in atomic integers that callers update through the getters, then drains
 * them with getAndReset into a fixed eight-slot array. Each counter is atomic on its own, but the
 * snapshot as a whole is not: an update landing between two getAndSet calls shows up in the next
 * snapshot for that counter.
 */
package com.lorletix.vrshell.privateipc.telemetry;

import java.util.concurrent.atomic.AtomicInteger;

/** Thread-safe statistics tracking for IPC operations. Uses AtomicInteger counters for atomic operations. */
public final class IPCStats {
  private final AtomicInteger connAttempts = new AtomicInteger(0);
  private final AtomicInteger connSuccess = new AtomicInteger(0);
  private final AtomicInteger connFail = new AtomicInteger(0);
  private final AtomicInteger callAttempts = new AtomicInteger(0);
  private final AtomicInteger ipcCalls = new AtomicInteger(0);
  private final AtomicInteger queued = new AtomicInteger(0);
  private final AtomicInteger maxQueue = new AtomicInteger(0);
  private final AtomicInteger errors = new AtomicInteger(0);

  /**
   * Each getter returns the live counter rather than a copy, so callers change this shared state
   * directly.
   */
  public AtomicInteger getConnAttempts() {
    return connAttempts;
  }

  public AtomicInteger getConnSuccess() {
    return connSuccess;
  }

  public AtomicInteger getConnFail() {
    return connFail;
  }

  public AtomicInteger getCallAttempts() {
    return callAttempts;
  }

  public AtomicInteger getIpcCalls() {
    return ipcCalls;
  }

  public AtomicInteger getQueued() {
    return queued;
  }

  public AtomicInteger getMaxQueue() {
    return maxQueue;
  }

  public AtomicInteger getErrors() {
    return errors;
  }

  /** Check if any stats have been recorded */
  public boolean hasStats() {
    // connSuccess, connFail and maxQueue are not checked, so when only they are nonzero the stats
    // count as empty.
    return connAttempts.get() > 0
        || callAttempts.get() > 0
        || ipcCalls.get() > 0
        || queued.get() > 0
        || errors.get() > 0;
  }

  /**
   * Get current stats as an array and reset all counters to 0. Returns array indices: [0]=connAttempts, [1]=connSuccess,
   * [2]=connFail, [3]=callAttempts, [4]=ipcCalls, [5]=queued, [6]=maxQueue, [7]=errors
   */
  public long[] getAndReset() {
    // Returns null instead of an all-zero array, and callers must handle that; values in the
    // unchecked counters stay in place until a later call.
    if (!hasStats()) {
      return null;
    }
    // The element order fixes the indices: for example, 3 connection attempts and 1 error give
    // [3,0,0,0,0,0,0,1] and leave every counter at 0.
    return new long[] {
      connAttempts.getAndSet(0),
      connSuccess.getAndSet(0),
      connFail.getAndSet(0),
      callAttempts.getAndSet(0),
      ipcCalls.getAndSet(0),
      queued.getAndSet(0),
      maxQueue.getAndSet(0),
      errors.getAndSet(0)
    };
  }
}
