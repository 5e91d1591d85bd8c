/*
 * Drives NotifyJob end to end: each tick writes the account's counts JSON where the stub reads it,
 * runs the periodic job through Phone.tick and compares the posted notifications by id as "title |
 * text | link". Every test relaunches with the same token, so one tick's counts are what the next
 * tick is compared against.
 */
package com.sollatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Runs the real NotifyJob against stubs/CountsServer.java, started here for these tests.
@RunWith(RobolectricTestRunner.class)
public class NotifyJobTest {
  static final Path ACCOUNTS = Path.of("target/test-accounts");
  /**
   * TOKEN is 43 characters of the kind the stub's [\w-]+ check accepts; LINK is the separator and
   * route prefix that Phone.tick puts before each route.
   */
  static final String TOKEN = "x".repeat(43), LINK = " | https://app.example/app/#/";
  static Process stub;
  ActivityController<MainActivity> app;

  @BeforeClass public static void startStub() throws Exception {
    Files.createDirectories(ACCOUNTS);
    stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CountsServer.java", ACCOUNTS.toString())
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    // Blocks until the stub prints its serving line, so the HTTPS port is listening before any
    // test ticks.
    while (!out.readLine().startsWith("serving")) { }
  }

  @AfterClass public static void stopStub() { stub.destroy(); }

  @Before public void start() { app = Phone.launch(TOKEN); }

  static Map<Integer, String> tick(String counts) throws Exception {
    Files.writeString(ACCOUNTS.resolve(TOKEN + ".json"), counts);
    return Phone.tick(NotifyJob.JOB_ID);
  }

  SharedPreferences prefs() { return app.get().getSharedPreferences(NotifyJob.PREFS, Context.MODE_PRIVATE); }

  @Test public void eachRiseRaisesItsNotification() throws Exception {
    // The first tick only sets the starting counts and posts nothing. The second expects ids 1, 2,
    // 4 and 5 because unread, likesMe, searchNew and securityAlert rose, while matches stayed at
    // 2.
    assertEquals(Map.of(), tick("{\"matches\": 2, \"securityAlert\": 1}"));
    assertEquals(Map.of(
        1, "New message · Ana | 5 unread messages on SOLLATEC" + LINK + "matches",
        2, "Someone likes you 💚 | Open SOLLATEC to see who" + LINK + "likes",
        4, "New people for your saved search 🔎 | 4 new people found — take a look" + LINK + "search",
        5, "New login to your account 🔐 | Firefox on Linux — if this wasn't you, change your password" + LINK + "settings?s=security"),
        tick("{\"unread\": 5, \"lastFrom\": \"Ana\", \"likesMe\": 2, \"praises\": 1, \"matches\": 2, \"searchNew\": 4,"
            + " \"securityAlert\": 2, \"securityText\": \"Firefox on Linux\"}"));
    // Only matches rising from 2 to 3 is expected here; unread, searchNew and securityAlert are
    // unchanged.
    assertEquals(Map.of(3, "It's a match! 💞 | Say hello now" + LINK + "matches"),
        tick("{\"unread\": 5, \"likesMe\": 4, \"praises\": 1, \"matches\": 3, \"searchNew\": 4, \"securityAlert\": 2}"));
  }

  @Test public void foregroundQuietAndOffMute() throws Exception {
    // Starts from zero counts, so every value below is a rise. Only the login alert, id 5, is
    // expected while resumed or under quiet. With message, match and like off, only search id 4
    // remains, because securityAlert stays at 2.
    tick("{\"matches\": 0, \"securityAlert\": 0}");
    app.resume();
    assertEquals("[5]", tick("{\"unread\": 1, \"likesMe\": 1, \"matches\": 1, \"searchNew\": 1, \"securityAlert\": 1}").keySet().toString());
    app.pause();
    assertEquals("[5]", tick("{\"unread\": 2, \"likesMe\": 2, \"matches\": 2, \"searchNew\": 2, \"securityAlert\": 2,"
        + " \"quiet\": true}").keySet().toString());
    assertEquals("[4]", tick("{\"unread\": 3, \"likesMe\": 3, \"matches\": 3, \"searchNew\": 3, \"securityAlert\": 2,"
        + " \"off\": [\"message\", \"match\", \"like\"]}").keySet().toString());
  }

  @Test public void errorsDropTheTokenOrKeepTheBaselines() throws Exception {
    tick("{\"unread\": 2, \"matches\": 1}");
    // Files.readAllBytes fails on a directory, which takes the stub's 500 path.
    Files.createDirectories(ACCOUNTS.resolve("y".repeat(43) + ".json")); // the stub can't read it: 500
    Files.writeString(ACCOUNTS.resolve("y".repeat(42) + ".json"), "{\"unread\": 9}");
    for (String token : new String[] {"y".repeat(43), "y".repeat(42)}) { // 500, then no request at all
      Phone.launch(token);
      // Both cases must post nothing and leave every preference as it was.
      Map<String, ?> before = prefs().getAll();
      assertEquals(Map.of(), Phone.tick(NotifyJob.JOB_ID));
      assertEquals(before, prefs().getAll());
    }
    Phone.launch("z".repeat(43)); // no such account: 401
    Phone.tick(NotifyJob.JOB_ID);
    assertNull(prefs().getString("token", null));
  }

  @Test public void textsFollowTheLanguage() throws Exception {
    tick("{\"securityAlert\": 0}");
    String[][] expected = {
        {"fa", "پیام جدید | 1 پیام خوانده\u200cنشده در SOLLATEC", "ورود جدید به حساب تو 🔐 |  — اگر تو نبودی، رمزت را عوض کن"},
        {"zh", "新訊息 | SOLLATEC 有 2 則未讀訊息", "帳號在新裝置登入 🔐 |  — 如果不是你，請變更密碼"},
        {"vi", "Tin nhắn mới | 3 tin nhắn chưa đọc trên SOLLATEC", "Đăng nhập mới vào tài khoản 🔐 |  — nếu không phải bạn, hãy đổi mật khẩu"}};
    for (int i = 0; i < expected.length; i++) {
      // The default locale picks the language the notification texts are built in.
      Locale.setDefault(new Locale(expected[i][0]));
      // Each pass raises unread and securityAlert by one, so pass 2 sends 2 and 2 after 1 and 1.
      // With no securityText, the login text starts with a space before the dash.
      Map<Integer, String> posted = tick("{\"unread\": " + (i + 1) + ", \"securityAlert\": " + (i + 1) + "}");
      assertEquals(expected[i][1] + LINK + "matches", posted.get(1));
      assertEquals(expected[i][2] + LINK + "settings?s=security", posted.get(5));
    }
  }

  @Test public void theOneShotQueuesItselfAgain() throws Exception {
    JobScheduler js = app.get().getSystemService(JobScheduler.class);
    Phone.tick(NotifyJob.QUICK_ID);
    // Phone.tick cancels the one-shot before running it, so the job must queue itself again; this
    // polls for up to 100 × 50 ms = 5 s.
    for (int i = 0; i < 100 && js.getPendingJob(NotifyJob.QUICK_ID) == null; i++) Thread.sleep(50);
    assertNotNull(js.getPendingJob(NotifyJob.QUICK_ID));
  }
}
