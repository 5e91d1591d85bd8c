/*
 * Checks MainActivity under Robolectric. Each test starts the app through Phone.launch, which sets
 * the token through the page's JavaScript interface and then pauses the activity. The tests then
 * inspect the WebView's last loaded URL, the permission request, the pending JobScheduler jobs,
 * NotifyJob.foreground and the stored token.
 */
package com.sollatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Reads the URL that MainActivity.open last passed to loadUrl, taken from the shadow WebView.
   */
  static String url(ActivityController<MainActivity> app) { return shadowOf(app.get().web).getLastLoadedUrl(); }

  @Test public void launchLoadsTheAppAndSchedulesBothJobsOnce() {
    ActivityController<MainActivity> app = Phone.launch("t");
    assertEquals("SOLLATEC", app.get().getString(R.string.app_name));
    // The launcher intent carries no data, so open falls back to HOME.
    assertEquals("https://app.example/app/", url(app));
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(app.get()).getLastRequestedPermission().requestedPermissions);
    JobScheduler js = app.get().getSystemService(JobScheduler.class);
    JobInfo periodic = js.getPendingJob(NotifyJob.JOB_ID), quick = js.getPendingJob(NotifyJob.QUICK_ID);
    assertTrue(periodic.isPeriodic() && periodic.isPersisted());
    // The periodic interval is 15 × 60 × 1000 = 900000 ms, and the one-shot below waits at least
    // 60000 ms and at most 180000 ms.
    assertEquals(15 * 60 * 1000L, periodic.getIntervalMillis());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, periodic.getNetworkType());
    assertEquals(60 * 1000L, quick.getMinLatencyMillis());
    assertEquals(3 * 60 * 1000L, quick.getMaxExecutionDelayMillis());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, quick.getNetworkType());

    // A second launch schedules again, and the assertSame checks require the scheduler to still
    // hold the very same JobInfo objects, with no third job.
    Phone.launch("t");
    assertEquals(2, js.getAllPendingJobs().size());
    assertSame(periodic, js.getPendingJob(NotifyJob.JOB_ID));
    assertSame(quick, js.getPendingJob(NotifyJob.QUICK_ID));
  }

  @Test public void deepLinksLoadTheirRoute() {
    Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    ActivityController<MainActivity> app =
        Robolectric.buildActivity(MainActivity.class, link.setData(Uri.parse("https://app.example/app/#/likes"))).setup();
    assertEquals("https://app.example/app/#/likes", url(app));
    // newIntent drives onNewIntent, so a deep link arriving while the activity is on top reloads
    // the WebView with that link.
    app.newIntent(new Intent(link).setData(Uri.parse("https://app.example/app/#/search")));
    assertEquals("https://app.example/app/#/search", url(app));
  }

  @Test public void foregroundFollowsResumeAndPause() {
    ActivityController<MainActivity> app = Phone.launch("t");
    // Phone.launch ends with pause, so onPause has already cleared the flag.
    assertFalse(NotifyJob.foreground);
    app.resume();
    assertTrue(NotifyJob.foreground);
    app.pause();
    assertFalse(NotifyJob.foreground);
  }

  @Test public void thePageHandsItsTokenToTheJob() {
    ActivityController<MainActivity> app = Phone.launch("abc");
    assertEquals("abc", app.get().getSharedPreferences(NotifyJob.PREFS, Context.MODE_PRIVATE).getString("token", ""));
  }
}
