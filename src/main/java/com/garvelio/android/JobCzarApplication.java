/*
 * Calls NativeCalls.restore and then NativeCalls.channels once each time the app process starts.
 */
package com.garvelio.android;

import android.app.Application;

public final class JobCzarApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    NativeCalls.restore(this);
    NativeCalls.channels(this);
  }
}
