/*
 * Drives MainActivity under Robolectric and checks three things: which page its WebView loads for
 * a launch intent and for a later notification intent, that it asks for the notification
 * permission, and that the page's JavaScript interface returns the token PushService last
 * received. PushServiceTest reuses open() on intents saved in notification taps.
 */
package app.garnoria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts the app with the intent, as a tapped notification does, and returns the page it loads. */
  static String open(Intent intent) {
    // setup() runs create, start and resume, so onCreate has already called open() and the last
    // loaded URL is the starting page.
    return shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get().web).getLastLoadedUrl();
  }

  /** Starts the app as the launcher does: the README's start command runs this. */
  @Test public void launcherOpensTheAppThenANotificationsPath() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.garnoria.android");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
    assertEquals("https://app-server.example/app", shadowOf(app.get().web).getLastLoadedUrl());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
    // newIntent reaches the running activity through onNewIntent, as a tap does while the app is
    // open, so the extra's path is appended to the server base.
    app.newIntent(new Intent().putExtra("open", "/app/chat/9"));
    assertEquals("https://app-server.example/app/chat/9", shadowOf(app.get().web).getLastLoadedUrl());
  }

  @Test public void pageReadsTheDeviceToken() {
    // The token is stored first, so the activity created next reads it back.
    Robolectric.setupService(PushService.class).onNewToken("device-token-1");
    WebView page = Robolectric.buildActivity(MainActivity.class).setup().get().web;
    assertEquals("device-token-1", ((MainActivity) shadowOf(page).getJavascriptInterface("Garnoria")).pushToken());
  }
}
