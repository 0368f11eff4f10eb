/*
 * Drives reminders the way the page does: each test calls setReminders on the bridge with an id,
 * waits for the reply sent under that id, then checks the stored preferences, the JobScheduler's
 * pending jobs and what ReminderJob posts when started by hand. Whether the notification
 * permission is granted beforehand and the last argument decide whether the bridge enables at
 * once, refuses or asks first.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Reminders (job 7): the bridge stores and schedules them, the job reminds. */
public class ReminderJobTest extends PageTest {
  private List<JobInfo> jobs() {
    return activity.getSystemService(JobScheduler.class).getAllPendingJobs();
  }

  /**
   * The job is started outside the scheduler with null parameters, and the list returned holds
   * every notification posted so far, not only this run's.
   */
  private List<Notification> runJob() {
    Robolectric.buildService(ReminderJob.class).create().get().onStartJob(null);
    return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void remindersScheduleAndCancel() throws Exception {
    // Granting before the call lets the bridge enable at once without asking.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    call("setReminders", "on", true, true, 3.0, "de", false);
    assertTrue(reply("on").getBoolean("enabled"));
    // The reply comes only after the worker and looper have run, so the 3.0 sent from the page is
    // already stored as the long 3.
    assertEquals(3, activity.getSharedPreferences("reminders", 0).getLong("backup", 0));
    JobInfo job = jobs().get(0);
    assertTrue(job.isPeriodic());
    assertTrue(job.isPersisted());
    assertEquals(ReminderJob.class.getName(), job.getService().getClassName());

    Notification note = runJob().get(0);
    assertEquals("RESERVE369", note.extras.getString(Notification.EXTRA_TITLE));
    // Compared with the French test, where the fourth argument is 0.0 and the text is word 3
    // alone, the 3.0 here adds word 4 after a space.
    assertEquals(AppLanguages.words("de")[3] + " " + AppLanguages.words("de")[4],
        note.extras.getString(Notification.EXTRA_TEXT));

    call("setReminders", "off", false, true, 3.0, "de", false);
    assertFalse(reply("off").getBoolean("enabled"));
    assertTrue(jobs().isEmpty());
  }

  @Test
  public void nothingDueNothingPosted() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    call("setReminders", "on", true, false, 0.0, "en", false);
    assertTrue(reply("on").getBoolean("enabled"));
    // Reminders report enabled, yet with the third argument false and 0.0 the job finds nothing to
    // post.
    assertTrue(runJob().isEmpty());
  }

  @Test
  public void permissionIsAskedOnlyWhenAllowed() throws Exception {
    call("setReminders", "quiet", true, true, 0.0, "fr", false);
    // No permission was granted and the last argument is false, so the bridge neither enables nor
    // asks.
    assertFalse(reply("quiet").getBoolean("enabled"));
    assertTrue(jobs().isEmpty());

    call("setReminders", "ask", true, true, 0.0, "fr", true);
    idle(Duration.ZERO);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The result comes back under request code 369; the reply to ask is sent only after this.
    activity.onRequestPermissionsResult(369,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(reply("ask").getBoolean("enabled"));
    assertEquals(1, jobs().size());
    String text = runJob().get(0).extras.getString(Notification.EXTRA_TEXT);
    assertEquals(AppLanguages.words("fr")[3], text);
    // Shows that the language argument, not English, chose the words.
    assertNotEquals(AppLanguages.words("en")[3], text);
  }
}
