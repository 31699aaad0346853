/*
 * Wraps a native frame source from the integrated_lepton library: the constructor runs native
 * setup, getFrame pulls frames, and cleanup runs on close or finalization.
 */
package com.zentetor.sdk;

import android.content.Context;

import java.io.Closeable;

public class AndroidIntegrated implements Closeable {

  private short[] frame = null;

  private long nativePtr;

  static {
    System.loadLibrary ("integrated_lepton");
  }

  public AndroidIntegrated(Context context) {
    // When setup returns false, construction fails with a RuntimeException.
    if (!setup (context))
      throw new RuntimeException("Error creating service");
  }

  private native boolean setup(Context context);
  public native short[] getFrame();
  public native void cleanup();

  @Override
  public void close() {
    cleanup();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    cleanup();
  }
}
