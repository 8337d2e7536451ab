/*
 * Turns each Firebase push, which only signals that something is new, into a notification whose
 * content is fetched from the server. The server base is the build constant when it is non-empty,
 * otherwise the "server" preference saved under "MainActivity". The request sends the WebView's
 * cookies for that base. The JSON reply sets the title, body, tag, target path and call flag, and
 * the notification goes to the calls or messages channel. Each new FCM token is stored in the
 * "push" preferences and read back through token().
 */
package app.garnoria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PushService extends FirebaseMessagingService {
  /**
   * Notification channel ids: a reply with "call" true posts to CALLS, and everything else posts
   * to MESSAGES.
   */
  static final String MESSAGES = "messages", CALLS = "calls";

  static void saveToken(Context c, String t) {
    c.getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", t).apply();
  }

  static String token(Context c) {
    // Gives an empty string until onNewToken has saved a token.
    return c.getSharedPreferences("push", MODE_PRIVATE).getString("token", "");
  }

  static String server(Context c) {
    // A non-empty build constant overrides the saved preference, and the result is empty when
    // neither is set.
    if (!BuildConfig.DEFAULT_SERVER.isEmpty()) return BuildConfig.DEFAULT_SERVER;
    return c.getSharedPreferences("MainActivity", MODE_PRIVATE).getString("server", "");
  }

  static void createChannels(Context c) {
    NotificationManager manager = c.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(MESSAGES, "ข้อความและการแจ้งเตือน", NotificationManager.IMPORTANCE_HIGH));

    NotificationChannel call = new NotificationChannel(CALLS, "สายเรียกเข้า", NotificationManager.IMPORTANCE_HIGH);
    // Uses the ringtone sound with ringtone usage so call notifications ring like a phone call.
    // Android keeps a channel's sound once the channel exists, so changing this line does not
    // affect installs that already created the channel.
    call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    call.enableVibration(true);
    manager.createNotificationChannel(call);
  }

  @Override public void onNewToken(String newToken) { saveToken(this, newToken); }

  // The push only signals new activity; the notification content is fetched from the server.
  @Override public void onMessageReceived(RemoteMessage remote) {
    String base = server(this);
    // With no server known, the push is dropped and no notification is shown.
    if (base.isEmpty()) return;

    // Defaults shown when the fetch throws, the status is neither 200 nor 401, or the JSON omits a
    // field. A 401 reply posts nothing.
    String title = "Garnoria", body = "มีความเคลื่อนไหวใหม่", tag = "garnoria", url = "/app";
    boolean call = false;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(base + "/api/push/latest").openConnection();
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setUseCaches(false);
      String cookie = CookieManager.getInstance().getCookie(base);
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      if (connection.getResponseCode() == 200) {
        try (InputStream input = connection.getInputStream()) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          // Reads in 4 KB chunks until read returns -1 at end of stream.
          for (int n; (n = input.read(buffer)) > 0; ) output.write(buffer, 0, n);
          JSONObject object = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
          title = object.optString("title", title);
          body = object.optString("body", body);
          tag = object.optString("tag", tag);
          String next = object.optString("url", url);
          if (next.startsWith("/app")) url = next;
          call = object.optBoolean("call", false);
        }
      } else if (connection.getResponseCode() == 401) return;
    } catch (Exception ignore) {
    } finally { if (connection != null) connection.disconnect(); }

    createChannels(this);
    Intent intent = new Intent(this, MainActivity.class)
        .putExtra("open", url)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Using the tag's hash as request code keeps PendingIntents for different tags apart. For the
    // same tag, FLAG_UPDATE_CURRENT replaces the "open" extra.
    PendingIntent open = PendingIntent.getActivity(this, tag.hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, call ? CALLS : MESSAGES)
        .setSmallIcon(R.drawable.ic_notify)
        .setColor(0xff1668e3)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(open)
        .setAutoCancel(true)
        .setCategory(call ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE);
    // Call notifications disappear after 45 seconds if they are not answered.
    if (call) builder.setTimeoutAfter(45_000);
    // Tag plus fixed id 1 means a newer push with the same tag replaces the earlier notification.
    getSystemService(NotificationManager.class).notify(tag, 1, builder.build());
  }
}
