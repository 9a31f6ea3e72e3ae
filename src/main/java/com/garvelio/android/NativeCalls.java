/*
 * Posts incoming-call notifications and exchanges JSON with the call server. receive checks the
 * id, then posts a full-screen notification on the "calls" channel that channels creates, tagged
 * with the id so cancel removes it; open and Answer start IncomingCallActivity, and Decline
 * reaches CallActionReceiver. request sends a GET or a JSON POST to server, a shared base URL that
 * restore may replace.
 */
package com.garvelio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeCalls {
  /**
   * A cached pool starts threads as needed, so blocking HTTP stays off the caller's thread.
   */
  static final ExecutorService IO = Executors.newCachedThreadPool();
  // The development machine, as an emulator sees it.
  static String server = "http://10.0.2.2:8080";

  /**
   * Keeps the current value when no server was saved.
   */
  static void restore(Context context) { server = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server", server); }

  /**
   * Android fixes a channel's sound and importance once it exists, so edits here reach only
   * devices where the channel is not yet created.
   */
  static void channels(Context context) {
    NotificationChannel channel = new NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH);
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), Notification.AUDIO_ATTRIBUTES_DEFAULT);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  /**
   * Null, empty, longer than 64 characters or holding any other character fails, so "c 1" is
   * rejected.
   */
  static boolean validId(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,64}"); }

  static void receive(Context context, String id) {
    if (!validId(id)) return;
    // Each call gets its own PendingIntents.
    int code = id.hashCode(), flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    Intent screen = new Intent(context, IncomingCallActivity.class).putExtra("callId", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent open = PendingIntent.getActivity(context, code, screen, flags), answer = PendingIntent.getActivity(context, code, new Intent(screen).setAction("answer"), flags);
    PendingIntent decline = PendingIntent.getBroadcast(context, code, new Intent(context, CallActionReceiver.class).setAction("decline").putExtra("callId", id), flags);
    context.getSystemService(NotificationManager.class).notify(id, 1, new Notification.Builder(context, "calls").setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("Incoming call").setCategory(Notification.CATEGORY_CALL).setFullScreenIntent(open, true).setContentIntent(open)
      .addAction(0, "Answer", answer).addAction(0, "Decline", decline).build());
  }

  static void cancel(Context context, String id) { context.getSystemService(NotificationManager.class).cancel(id, 1); }

  static void refreshToken(Context context, String token) {
    IO.execute(() -> { try { request(context, null, new JSONObject().put("action", "token").put("token", token)); } catch (Exception ignored) {} });
  }

  static JSONObject request(Context context, String id, JSONObject body) throws Exception {
    // A null body means GET /calls?callId=c1; otherwise setDoOutput turns the request into a POST
    // to /calls and id is unused.
    HttpURLConnection http = (HttpURLConnection) new URL(server + "/calls" + (body == null ? "?callId=" + id : "")).openConnection();
    if (body != null) { http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json"); http.getOutputStream().write(body.toString().getBytes("UTF-8")); }
    int status = http.getResponseCode(); if (status >= 400) throw new Exception("Server error " + status);
    // The \A delimiter makes next() return the whole body as one token.
    return new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
  }
}
