package com.sollatec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// The launcher activity: the web app in a WebView. It registers NotifyJob's polling, keeps
// NotifyJob.foreground in step while it is in front, and takes the session token from the page.
public class MainActivity extends Activity {
  static final String HOME = "https://app.example/app/";
  WebView web;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(this, "SollatecApp");
    setContentView(web);
    open(getIntent());
    NotifyJob.schedule(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
  }

  // A notification's deep link while this activity is on top (SINGLE_TOP).
  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    open(i);
  }

  private void open(Intent i) { web.loadUrl(i.getData() != null ? i.getDataString() : HOME); }

  @Override protected void onResume() { super.onResume(); NotifyJob.foreground = true; }
  @Override protected void onPause() { NotifyJob.foreground = false; super.onPause(); }

  // The page calls SollatecApp.setToken(token) once signed in; NotifyJob.check reads it.
  @JavascriptInterface public void setToken(String token) {
    getSharedPreferences(NotifyJob.PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
  }
}
