/*
 * Handles the "decline" broadcast for a call. After checking the call id, it runs
 * NativeCalls.cancel and then posts a decline request on the NativeCalls.IO executor.
 */
package com.garvelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class CallActionReceiver extends BroadcastReceiver {
  @Override public void onReceive(final Context context, Intent intent) {
    final String id = intent.getStringExtra("callId");
    if ("decline".equals(intent.getAction()) && NativeCalls.validId(id)) {
      NativeCalls.cancel(context, id);
      // goAsync keeps the broadcast alive after onReceive returns. The finally block releases it
      // even when the request throws.
      final PendingResult pending = goAsync();
      NativeCalls.IO.execute(() -> {
        try { NativeCalls.request(context, null, new JSONObject().put("action", "decline").put("callId", id)); }
        catch (Exception ignored) {}
        finally { pending.finish(); }
      });
    }
  }
}
