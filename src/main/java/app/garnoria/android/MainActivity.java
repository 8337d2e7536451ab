package app.garnoria.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  WebView web;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient());
    // The page, signed in as the user, reads the device's push token through window.Garnoria.
    web.addJavascriptInterface(this, "Garnoria");
    setContentView(web);
    requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
    open(getIntent());
  }

  // A notification tapped while the app is open arrives here (its intent is SINGLE_TOP).
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without this, getIntent() would still return the first launch intent after a tap.
    setIntent(intent);
    open(intent);
  }

  private void open(Intent intent) {
    String path = intent.getStringExtra("open");
    // A launch without an "open" extra, as from the launcher, loads the server plus "/app". An
    // extra is appended as is, so "/app/chat/9" becomes the server followed by "/app/chat/9".
    web.loadUrl(PushService.server(this) + (path == null ? "/app" : path));
  }

  @JavascriptInterface public String pushToken() { return PushService.token(this); }
}
