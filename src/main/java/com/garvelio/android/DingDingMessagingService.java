/*
 * Passes Firebase events to NativeCalls. New tokens go to refreshToken, and data messages whose
 * type is ding_ding_call hand their callId to receive. Any other message is ignored.
 */
package com.garvelio.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class DingDingMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { NativeCalls.refreshToken(this, token); }
  @Override public void onMessageReceived(RemoteMessage message) {
    if ("ding_ding_call".equals(message.getData().get("type")))
      NativeCalls.receive(this, message.getData().get("callId"));
  }
}
