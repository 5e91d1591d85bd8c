package com.sollatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The start (see README): the host's part of a phone, under Robolectric, against the running
// stub. The launcher starts MainActivity, the page hands over -Dtoken, the app goes to the
// background, then the scheduler fires the queued one-shot -Dticks times, -Dpause seconds apart,
// printing each new notification; at the end the last one is tapped.
@RunWith(RobolectricTestRunner.class)
public class Phone {
  @Test public void run() throws Exception {
    ActivityController<MainActivity> app = launch(System.getProperty("token"));
    int last = 0;
    for (int tick = 1; tick <= Integer.getInteger("ticks", 3); tick++) {
      if (tick > 1) Thread.sleep(1000L * Integer.getInteger("pause", 20));
      Map<Integer, String> posted = tick(NotifyJob.QUICK_ID);
      System.out.println("tick " + tick + ": " + posted.size() + " new");
      for (Map.Entry<Integer, String> e : posted.entrySet()) System.out.println("  " + (last = e.getKey()) + " " + e.getValue());
    }
    System.out.println("token kept: " + (app.get().getSharedPreferences(NotifyJob.PREFS, Context.MODE_PRIVATE).getString("token", null) != null));
    if (last == 0) return;
    for (StatusBarNotification s : manager().getActiveNotifications()) if (s.getId() == last) s.getNotification().contentIntent.send();
    app.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
    System.out.println("tapped " + last + ": " + shadowOf(app.get().web).getLastLoadedUrl());
  }

  // The launcher starts the app, the page hands over its token, and the user leaves the app.
  static ActivityController<MainActivity> launch(String token) {
    Context ctx = RuntimeEnvironment.getApplication();
    Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    ((MainActivity) shadowOf(app.get().web).getJavascriptInterface("SollatecApp")).setToken(token);
    return app.pause();
  }

  // The scheduler runs queued job jobId (a one-shot leaves the queue) and waits for jobFinished;
  // returns the notifications it posted, by id, as "title | text | link".
  static Map<Integer, String> tick(int jobId) throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    JobScheduler js = ctx.getSystemService(JobScheduler.class);
    JobInfo job = js.getPendingJob(jobId);
    if (job == null) throw new IllegalStateException("job " + jobId + " is not queued");
    if (!job.isPeriodic()) js.cancel(jobId);
    List<StatusBarNotification> before = Arrays.asList(manager().getActiveNotifications());
    NotifyJob service = Robolectric.setupService(NotifyJob.class);
    service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false, false, null, null, null));
    for (int i = 0; i < 700 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
    Map<Integer, String> posted = new TreeMap<>();
    for (StatusBarNotification s : manager().getActiveNotifications()) {
      Notification n = s.getNotification();
      if (before.stream().noneMatch(b -> b.getNotification() == n)) posted.put(s.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }
    return posted;
  }

  static NotificationManager manager() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }
}
