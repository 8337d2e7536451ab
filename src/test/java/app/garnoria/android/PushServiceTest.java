/*
 * Checks how PushService answers a push: it fetches the latest notification from the server with
 * the WebView's session cookie, then shows, skips or falls back depending on the reply. A loopback
 * HTTP server built once per class answers for the server. Shared static fields carry the status
 * and body it returns and record the cookie and disconnect it sees, and push() sets them before
 * each delivery.
 */
package app.garnoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app's server can't be had: a loopback server answers for it, and https goes there. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  /**
   * Static because the handler runs on the server's own thread and lives for the whole class.
   */
  static int status;
  static String reply, cookie;
  static boolean disconnected;

  @BeforeClass public static void server() throws Exception {
    // Port 0 lets the system choose a free port, read back after start().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/push/latest", x -> {
      cookie = x.getRequestHeaders().getFirst("Cookie");
      x.sendResponseHeaders(status, 0);
      x.getResponseBody().write(reply.getBytes("UTF-8"));
      x.close();
    });
    server.start();
    int port = server.getAddress().getPort();
    // The JVM lets this factory be set only once, so it is installed in a BeforeClass method;
    // returning null for other protocols keeps their default handlers.
    URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws java.io.IOException {
        // Keeps the https URL's path and query but sends them over plain http to the loopback
        // port.
        HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
        return new HttpURLConnection(u) {
          @Override public void connect() {}
          @Override public boolean usingProxy() { return false; }
          @Override public void disconnect() { disconnected = true; c.disconnect(); }
          @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
          @Override public int getResponseCode() throws java.io.IOException { return c.getResponseCode(); }
          @Override public java.io.InputStream getInputStream() throws java.io.IOException { return c.getInputStream(); }
        };
      }
    });
  }

  /** Delivers a push as the messaging host does, to the service that the manifest registers for it. */
  static ShadowNotificationManager push(int code, String json) {
    status = code;
    reply = json;
    disconnected = false;
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("app.garnoria.android");
    // Fails if the manifest stops routing the messaging event to PushService.
    assertEquals(PushService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);
    Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage());
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
  }

  @Test public void messageShowsTheServersNotificationWhoseTapOpensItsPath() {
    CookieManager.getInstance().setCookie("https://app-server.example", "session=s1");
    // The notification is looked up by the reply's tag and id 1.
    Notification n = push(200, "{'title':'Ann','body':'Hi','tag':'chat-7','url':'/app/chat/7'}").getNotification("chat-7", 1);
    assertEquals("session=s1", cookie);
    assertEquals(PushService.MESSAGES, n.getChannelId());
    assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
    // Replays the tap's saved intent through MainActivity, so the reply's relative url lands on
    // the server base.
    assertEquals("https://app-server.example/app/chat/7", MainActivityTest.open(shadowOf(n.contentIntent).getSavedIntent()));
  }

  @Test public void callRingsOnItsChannelFor45SecondsAndAnOutsideUrlKeepsApp() {
    Notification n = push(200, "{'tag':'call-1','call':true,'url':'https://elsewhere.example/app'}").getNotification("call-1", 1);
    assertEquals(PushService.CALLS, n.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, n.category);
    assertEquals(45_000, n.getTimeoutAfter());
    // A url on another host is not passed on, so the tap opens the default app path.
    assertEquals("/app", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open"));
  }

  @Test public void signedOutShowsNothingAndAFailedFetchTheDefaultText() {
    // A 401 posts nothing, yet the connection must still be disconnected.
    assertEquals(0, push(401, "").size());
    assertTrue(disconnected);
    // A 500 still posts a notification under a fixed tag with the default title and text.
    Notification n = push(500, "").getNotification("garnoria", 1);
    assertEquals("Garnoria", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("มีความเคลื่อนไหวใหม่", n.extras.getString(Notification.EXTRA_TEXT));
  }
}
