/*
 * Shows a full-screen incoming-call prompt, built in code, that can appear over the lock screen.
 * It polls NativeCalls.request with the call id every 2500 ms to show the caller's name and call
 * mode. Answer and Decline post an action request, and accepting opens MainActivity with the call
 * id. Two flags coordinate the callbacks: busy pauses polling and the timeout while a response is
 * in flight, and stopped keeps late background replies from touching the activity after onDestroy.
 */
package com.garvelio.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class IncomingCallActivity extends Activity {
  /**
   * Runs on the main thread and holds the timeout, poll retries and delayed finish. onDestroy
   * removes all of them at once.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextView name, detail;
  private Button answer, decline;
  private String id;
  private boolean stopped, busy, autoAnswer;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    id = getIntent().getStringExtra("callId");
    // An invalid id closes the screen before any UI is built.
    if (!NativeCalls.validId(id)) { finish(); return; }
    // API 27 and later use the activity methods; older versions use the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(32, 40, 32, 40); root.setBackgroundColor(Color.rgb(12, 35, 32));
    TextView app = new TextView(this); app.setText("Ding Ding"); app.setTextColor(Color.rgb(166, 231, 204)); app.setTextSize(22); root.addView(app);
    name = new TextView(this); name.setText("Incoming call"); name.setTextColor(Color.WHITE); name.setTextSize(32); name.setGravity(Gravity.CENTER); root.addView(name);
    detail = new TextView(this); detail.setText("Checking call…"); detail.setTextColor(Color.LTGRAY); detail.setTextSize(18); detail.setPadding(0,20,0,40); root.addView(detail);
    // Answer stays disabled until a poll confirms the call still exists.
    answer = new Button(this); answer.setText("Answer"); answer.setEnabled(false); answer.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(31,142,107))); answer.setTextColor(Color.WHITE); root.addView(answer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
    decline = new Button(this); decline.setText("Decline"); decline.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(192,48,61))); decline.setTextColor(Color.WHITE); root.addView(decline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
    setContentView(root);
    answer.setOnClickListener(v -> respond("accept")); decline.setOnClickListener(v -> respond("decline"));
    // An intent with the "answer" action accepts automatically after the first successful poll.
    autoAnswer = "answer".equals(getIntent().getAction());
    // The check runs only once, after 60000 ms. If a response is in flight at that moment, the
    // screen stays open.
    handler.postDelayed(() -> { if (!busy) { NativeCalls.cancel(this, id); finish(); } }, 60000);
    poll();
  }

  /**
   * Each round does one request off the main thread and applies the result on the UI thread. It
   * reschedules itself 2500 ms later after a success or an error. Polling stops when the call is
   * gone or an auto-answer starts.
   */
  private void poll() {
    if (stopped || busy) return;
    NativeCalls.IO.execute(() -> {
      try {
        JSONObject reply = NativeCalls.request(this, id, null);
        JSONObject call = reply.optJSONObject("call");
        runOnUiThread(() -> {
          if (stopped || busy) return;
          // A null call means the call is no longer pending for this device. The message is shown
          // for 1500 ms before closing.
          if (call == null) { NativeCalls.cancel(this, id); detail.setText("Call ended or answered on another device"); answer.setEnabled(false); handler.postDelayed(() -> finish(), 1500); return; }
          name.setText(call.optString("name", "Team member"));
          detail.setText("Incoming " + call.optString("mode", "audio") + " call");
          answer.setEnabled(true);
          // autoAnswer is cleared first so the automatic accept happens only once.
          if (autoAnswer) { autoAnswer = false; respond("accept"); } else handler.postDelayed(this::poll, 2500);
        });
      } catch (Exception error) { runOnUiThread(() -> { if (stopped) return; detail.setText(error.getMessage()); answer.setEnabled(false); handler.postDelayed(this::poll, 2500); }); }
    });
  }

  private void respond(String action) {
    if (busy || stopped) return;
    // busy is set before the request starts, so repeated taps, poll callbacks and the timeout all
    // do nothing meanwhile.
    busy = true; answer.setEnabled(false); decline.setEnabled(false); NativeCalls.cancel(this, id); detail.setText(action.equals("accept") ? "Connecting…" : "Declining…");
    // If the request fails, busy is reset and only Decline is re-enabled. Answer comes back with
    // the next successful poll.
    NativeCalls.IO.execute(() -> {
      try {
        NativeCalls.request(this, null, new JSONObject().put("action", action).put("callId", id));
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack, delivering the
        // extra through onNewIntent.
        runOnUiThread(() -> { if (stopped) return; if (action.equals("accept")) startActivity(new Intent(this, MainActivity.class).putExtra("nativeCallId", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); });
      } catch (Exception error) { runOnUiThread(() -> { if (stopped) return; busy = false; detail.setText(error.getMessage()); decline.setEnabled(true); handler.postDelayed(this::poll, 2500); }); }
    });
  }

  @Override protected void onDestroy() { stopped = true; handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
