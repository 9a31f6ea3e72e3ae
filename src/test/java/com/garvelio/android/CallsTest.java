/*
 * Robolectric tests that run the app against a local CallServer: each test saves that server's URL
 * in the "settings" preferences and reruns the application's onCreate. The tests then ring calls
 * through NativeCalls.receive or the messaging service, open IncomingCallActivity from the
 * notification's intents, and check screen text, loaded URLs and the server log. Because some work
 * finishes on other threads, the checks poll through await, which also drains the main looper.
 */
package com.garvelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.CallServer;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  private final JobCzarApplication app = (JobCzarApplication) RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private CallServer server;
  private String url;

  // Save the setting, then start the app again.
  @Before public void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build url.
    server = new CallServer(0); url = "http://127.0.0.1:" + server.http.getAddress().getPort();
    // commit writes synchronously, so the value is stored before onCreate runs.
    app.getSharedPreferences("settings", 0).edit().putString("server", url).commit(); app.onCreate();
  }

  private static void await(BooleanSupplier done) throws Exception {
    // At most 200 rounds of 25 ms, about five seconds; idling the main looper runs whatever
    // results were posted to it.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue(done.getAsBoolean());
  }
  /**
   * Child indexes as these tests use them: 1 caller name, 2 status, 3 Answer, 4 Decline.
   */
  private static TextView view(Activity screen, int index) { return (TextView) ((ViewGroup) shadowOf(screen).getContentView()).getChildAt(index); }
  private static String text(Activity screen) { return view(screen, 2).getText().toString(); }
  private Notification ring(String id) { NativeCalls.receive(app, id); return shadowOf(notifications).getNotification(id, 1); }
  private Activity screen(String id, int action) throws Exception {
    Notification notification = ring(id);
    // A negative action uses the notification's content intent, otherwise that action's intent;
    // the Intent saved in the PendingIntent starts the screen directly.
    Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(action < 0 ? notification.contentIntent : notification.actions[action].actionIntent).getSavedIntent()).setup().get();
    await(() -> !text(screen).startsWith("Checking"));
    return screen;
  }
  private String loaded(Intent intent) { return shadowOf((WebView) shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).getContentView()).getLastLoadedUrl(); }

  @Test public void appStartsAndPushesRing() throws Exception {
    assertNotNull(notifications.getNotificationChannel("calls"));
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    assertEquals(url, loaded(launcher));
    DingDingMessagingService service = Robolectric.buildService(DingDingMessagingService.class).get();
    // Only the last push should ring: "c 1" fails validId, and the assertions expect no
    // notification for the chat type.
    for (String[] push : new String[][] {{"chat", "c2"}, {"ding_ding_call", "c 1"}, {"ding_ding_call", "c1"}})
      service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", push[0]).addData("callId", push[1]).build());
    assertEquals(1, notifications.getActiveNotifications().length);
    assertEquals("c1", notifications.getActiveNotifications()[0].getTag());
    service.onNewToken("t1");
    await(() -> server.log.contains("token:t1"));
  }

  @Test public void answerAcceptsAndOpensTheCall() throws Exception {
    server.ring("c1=Ann:video");
    Activity screen = screen("c1", -1);
    assertEquals("Ann", view(screen, 1).getText().toString());
    assertEquals("Incoming video call", text(screen));
    view(screen, 3).performClick();
    await(() -> server.log.contains("accept:c1"));
    // Answering starts MainActivity with the call id in its URL.
    assertEquals(url + "?nativeCallId=c1", loaded(shadowOf(screen).getNextStartedActivity()));
    // accept removed c1 from the server, so reopening finds no call.
    assertEquals("Call ended or answered on another device", text(screen("c1", -1)));
    // Opening through the Answer action accepts without a click.
    server.ring("c2=Bo:audio"); screen("c2", 0);
    await(() -> server.log.contains("accept:c2"));
  }

  @Test public void declineFromScreenAndNotification() throws Exception {
    server.ring("c1=Ann:audio");
    Activity screen = screen("c1", -1);
    // Gone since the last poll: the error shows, Decline stays.
    server.calls.clear(); view(screen, 4).performClick();
    await(() -> text(screen).equals("Server error 404"));
    server.ring("c1=Ann:audio"); view(screen, 4).performClick();
    // actions[1] is the Decline broadcast.
    server.ring("c2=Bo:audio"); ring("c2").actions[1].actionIntent.send();
    // Each decline must also remove its notification.
    await(() -> server.log.contains("decline:c1") && server.log.contains("decline:c2") && notifications.getActiveNotifications().length == 0);
  }
}
