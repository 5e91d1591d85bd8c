/*
 * Polls a counts endpoint in the background and turns rises in those counts into local
 * notifications. schedule registers a persisted periodic job plus a one-minute one-shot; both land
 * in onStartJob, which runs check on a worker thread, and the one-shot re-queues itself
 * afterwards. check reads the token from shared prefs, posts to the endpoint, saves each new count
 * as the next baseline and compares it with the previous one. show creates the channel, a deep
 * link into MainActivity and the notification, using a fixed id per kind. The static foreground
 * flag, shared with the rest of the app, gates every kind except the new-login alert.
 */
package com.sollatec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

// Local notifications from a recurring JobScheduler job (every 15 min, needs a
// network, persists across reboots). It polls the notify counts endpoint and
// raises a notification when a count goes up: unread messages, likes, matches,
// saved-search results and new logins. It authenticates with the session
// token stored in prefs.
public class NotifyJob extends JobService {
  static final String CHANNEL = "sollatec_activity";
  static final String PREFS = "sollatec";
  static final int JOB_ID = 4242;
  static final int QUICK_ID = 4243;
  // True while the app is in front: the live UI already shows new events, so
  // only the security alert is raised then.
  static volatile boolean foreground = false;

  static void schedule(Context ctx) {
    JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    // Scheduling again with the same id would replace the existing periodic job, so this guard
    // keeps repeated calls from touching a job that is already registered.
    if (js.getPendingJob(JOB_ID) != null) return; // already scheduled
    JobInfo ji = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NotifyJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(15 * 60 * 1000L) // 15 minutes
      .setPersisted(true)           // survives reboot
      .build();
    js.schedule(ji);
    quick(ctx); // ALSO a one-shot that re-checks in about a minute, so
                // notifications arrive sooner than the 15-min periodic allows.
                // It re-schedules itself, forming a ~1-min loop; the periodic
                // job remains the backstop that persists across reboots.
  }

  // ~1-minute tick (one-shot: not before 1 min, at the latest after 3).
  static void quick(Context ctx) {
    JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    // Keeps at most one tick queued, so repeated calls to schedule or quick never stack extra
    // ticks.
    if (js.getPendingJob(QUICK_ID) != null) return; // already queued
    js.schedule(new JobInfo.Builder(QUICK_ID, new ComponentName(ctx, NotifyJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setMinimumLatency(60 * 1000L)          // not before 1 min
      .setOverrideDeadline(3 * 60 * 1000L)    // …but run within 3
      .build());
  }

  @Override public boolean onStartJob(JobParameters p) {
    // Network I/O can't run on the main thread that calls onStartJob, so the work moves to a
    // thread, and returning true tells the scheduler the job is still running until jobFinished.
    new Thread(() -> {
      try { check(); } catch (Exception ignored) { /* offline / token blip */ }
      // Passing false means no retry: a failed check just waits for the next tick or period.
      jobFinished(p, false);
      // the one-shot tick re-arms itself to keep the loop going
      if (p.getJobId() == QUICK_ID) {
        // A failure here is swallowed, which ends the one-minute loop until schedule runs again
        // and leaves only the periodic job.
        try { quick(NotifyJob.this); } catch (Exception ignored) {}
      }
    }).start();
    return true;
  }
  /**
   * Returning true asks the scheduler to run again a job it stopped before it finished.
   */
  @Override public boolean onStopJob(JobParameters p) { return true; }

  private void check() throws Exception {
    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
    String tok = sp.getString("token", "");
    // Any token whose length isn't 43, including a missing one, skips the request entirely.
    if (tok.length() != 43) return; // not logged in / no token yet

    URL u = new URL("https://app.example/api/core/notify/counts");
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(15000);
    c.setRequestMethod("POST"); c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    c.setRequestProperty("Origin", "https://app.example");
    c.setRequestProperty("Authorization", "Bearer " + tok);
    try (OutputStream os = c.getOutputStream()) { os.write("{}".getBytes(StandardCharsets.UTF_8)); }
    int res = c.getResponseCode();
    // Once the token is removed, every later run returns at the length check until a new token is
    // stored.
    if (res == 401) { // token rejected → forget it and stop polling with it
      sp.edit().remove("token").apply();
      return;
    }
    // Any other status leaves all stored baselines untouched, so a rise is still reported after
    // the next good response.
    if (res != 200) return;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (InputStream is = c.getInputStream()) {
      byte[] buf = new byte[4096]; int n;
      while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
    }
    JSONObject j = new JSONObject(bo.toString("UTF-8"));

    // optInt yields 0 for a missing key, and likes sums two counters, e.g. likesMe 2 plus praises
    // 1 gives 3.
    int unread = j.optInt("unread"), likes = j.optInt("likesMe") + j.optInt("praises");
    int pu = sp.getInt("unread", 0), pl = sp.getInt("likes", 0);
    int matches = j.optInt("matches");                 // may be absent
    // Example: on the first run matches is 2 and the stored value is -1, so 2 is recorded
    // silently; on a later run 3 > 2 raises the match notification.
    int pmatches = sp.getInt("matches", -1);           // -1 = first ever run → just record
    int searchNew = j.optInt("searchNew");
    int pSearchNew = sp.getInt("searchNew", 0);
    // Baselines are written before the mute, quiet and foreground checks, so a rise that was
    // suppressed is never announced on a later run.
    sp.edit().putInt("unread", unread).putInt("likes", likes)
             .putInt("matches", matches).putInt("searchNew", searchNew).apply();

    // Security: new login to your account (always shown). Baseline -1 on first
    // run so it stays silent until the count actually rises.
    int secAlert = j.optInt("securityAlert");
    int pSecAlert = sp.getInt("securityAlert", -1);
    sp.edit().putInt("securityAlert", secAlert).apply();
    // Example: the stored value 1 and a response of 2 raise the alert once; 2 then becomes the
    // baseline and stays silent until it rises again.
    if (pSecAlert >= 0 && secAlert > pSecAlert) {
      String sl = Locale.getDefault().getLanguage();
      show(5, sl.equals("fa") ? "ورود جدید به حساب تو 🔐" : sl.equals("zh") ? "帳號在新裝置登入 🔐" : sl.equals("vi") ? "Đăng nhập mới vào tài khoản 🔐" : "New login to your account 🔐",
        j.optString("securityText", "") + (sl.equals("fa") ? " — اگر تو نبودی، رمزت را عوض کن" : sl.equals("zh") ? " — 如果不是你，請變更密碼" : sl.equals("vi") ? " — nếu không phải bạn, hãy đổi mật khẩu" : " — if this wasn't you, change your password"), "#/settings?s=security");
    }

    // Every kind below is dropped while the app is in front, though its baseline has already
    // moved.
    if (foreground) return; // UI is live & already shows it

    // the user muted types (off[]) or a quiet window (quiet) → stay silent
    boolean quiet = j.optBoolean("quiet", false);
    // String.valueOf turns a missing array into the text null, so none of the contains checks
    // match and no kind is muted.
    String offJson = String.valueOf(j.optJSONArray("off"));
    if (quiet) return;

    // "new" = the count went UP since last seen — per-type, respecting the mute.
    String sLang = Locale.getDefault().getLanguage();
    // Example: stored 2, response 5 with lastFrom set gives the title plus the sender's name and
    // the body with {n} replaced by 5.
    if (unread > pu && !offJson.contains("\"message\"")) {
      // name the sender in the title
      String from = j.optString("lastFrom", "");
      show(1, txt(sLang, "msg") + (from.isEmpty() ? "" : " · " + from),
        txt(sLang, "msgBody").replace("{n}", String.valueOf(unread)), "#/matches");
    }
    // New match: only once a baseline exists (pmatches>=0). Takes priority over
    // a like; its own notification id so it never replaces a message notification.
    if (pmatches >= 0 && matches > pmatches && !offJson.contains("\"match\"")) {
      show(3, txt(sLang, "match"), txt(sLang, "matchBody"), "#/matches");
    } else if (likes > pl && !offJson.contains("\"like\"")) {
      show(2, txt(sLang, "like"), txt(sLang, "likeBody"), "#/likes");
    }
    // Saved-search alert: new people now match the saved search.
    if (searchNew > pSearchNew) {
      // This kind has no mute check, and its body reports the total searchNew rather than the
      // rise.
      show(4, txt(sLang, "found"), txt(sLang, "foundBody").replace("{n}", String.valueOf(searchNew)), "#/search");
    }
  }

  /**
   * Any language other than fa, zh or vi gets English, and an unknown key gets a generic line.
   */
  private static String txt(String lang, String k) {
    boolean fa = lang.equals("fa"), zh = lang.equals("zh"), vi = lang.equals("vi");
    switch (k) {
      case "msg":  return fa ? "پیام جدید" : zh ? "新訊息" : vi ? "Tin nhắn mới" : "New message";
      case "like": return fa ? "کسی لایکت کرد 💚" : zh ? "有人喜歡你 💚" : vi ? "Có người thích bạn 💚" : "Someone likes you 💚";
      case "match": return fa ? "مچ شدید! 💞" : zh ? "配對成功！💞" : vi ? "Hai bạn đã ghép đôi! 💞" : "It's a match! 💞";
      case "matchBody": return fa ? "همین حالا سلام کن" : zh ? "現在就打個招呼吧" : vi ? "Chào nhau ngay nào" : "Say hello now";
      case "found": return fa ? "آدم\u200cهای جدید برای جستجوی تو 🔎" : zh ? "有符合你搜尋的新朋友 🔎" : vi ? "Có người mới hợp với tìm kiếm của bạn 🔎" : "New people for your saved search 🔎";
      case "foundBody": return fa ? "{n} نفر جدید پیدا شد — ببین" : zh ? "找到 {n} 位新朋友，快去看看" : vi ? "Tìm thấy {n} người mới — xem ngay" : "{n} new people found — take a look";
      case "msgBody": return fa ? "{n} پیام خوانده\u200cنشده در SOLLATEC" : zh ? "SOLLATEC 有 {n} 則未讀訊息" : vi ? "{n} tin nhắn chưa đọc trên SOLLATEC" : "{n} unread messages on SOLLATEC";
      default: return fa ? "باز کن و ببین چه کسی است" : zh ? "打開看看是誰" : vi ? "Mở ra xem là ai" : "Open SOLLATEC to see who";
    }
  }

  /**
   * Each kind has its own id (1 message, 2 like, 3 match, 4 search, 5 login), so a newer
   * notification replaces the older one of the same kind while different kinds stay side by side.
   */
  private void show(int id, String title, String body, String route) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Channels exist only from API 26, and checking first means the channel is created on the
    // first notification only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "SOLLATEC", NotificationManager.IMPORTANCE_HIGH);
      nm.createNotificationChannel(ch);
    }
    // The route is a hash fragment appended to the app URL, e.g. #/likes; SINGLE_TOP reuses
    // MainActivity when it is already on top instead of starting another.
    Intent i = new Intent(this, MainActivity.class)
      .setData(Uri.parse("https://app.example/app/" + route))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code equals the notification id, so each kind keeps its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes only that kind's link.
    PendingIntent pi = PendingIntent.getActivity(this, id, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Below API 26 the builder takes no channel, so the older constructor is used.
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body)
     .setAutoCancel(true).setContentIntent(pi)
     .setCategory(Notification.CATEGORY_MESSAGE).setDefaults(Notification.DEFAULT_ALL);
    nm.notify(id, b.build());
  }
}
