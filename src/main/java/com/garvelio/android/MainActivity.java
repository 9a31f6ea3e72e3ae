/*
 * Shows the web client in a JavaScript-enabled WebView at NativeCalls.server, adding a
 * nativeCallId query when the starting or a later intent carries that extra.
 */
package com.garvelio.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  private WebView web;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); setContentView(web);
    // From API 33 calls ring only once notifications are allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    open(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); if (intent.hasExtra("nativeCallId")) open(intent); }

  private void open(Intent intent) { String id = intent.getStringExtra("nativeCallId"); web.loadUrl(NativeCalls.server + (id == null ? "" : "?nativeCallId=" + id)); }
}
