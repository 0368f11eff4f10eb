/*
 * Posts at most one notification per run of a persisted daily job, driven by the enabled, low,
 * backup and lang values in the prefs "reminders". schedule registers the job under a fixed id or
 * cancels it. onStartJob rereads the prefs on every run, so changes take effect at the next run
 * without rescheduling.
 */
package studio.renmelio.reserve369;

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

import java.util.concurrent.TimeUnit;

/**
 * Daily reminder, from the values setReminders stores in prefs "reminders".
 */
public final class ReminderJob extends JobService {
  /**
   * Used both as the job id and as the notification id, so a new reminder replaces the previous
   * one instead of stacking.
   */
  private static final int ID = 369;
  private static final String CHANNEL = "reminders";

  /**
   * One periodic job, kept across reboots; turning reminders off cancels it.
   */
  static void schedule(Context context, boolean enabled) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!enabled) {
      scheduler.cancel(ID);
      return;
    }
    // Scheduling again with the same id replaces the pending job. setPersisted makes schedule
    // throw unless the app holds RECEIVE_BOOT_COMPLETED.
    scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, ReminderJob.class))
        .setPeriodic(TimeUnit.DAYS.toMillis(1))
        .setPersisted(true)
        .build());
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    SharedPreferences prefs = getSharedPreferences("reminders", MODE_PRIVATE);
    boolean low = prefs.getBoolean("low", false);
    // "backup" is the number of days a backup is overdue.
    boolean due = prefs.getLong("backup", 0) > 0;
    // Nothing is posted when reminders are off or neither reminder applies.
    if (!prefs.getBoolean("enabled", false) || !(low || due)) {
      return false;
    }
    String[] words = AppLanguages.words(prefs.getString("lang", "en"));
    // When both apply, the text is entry 3, a space, then entry 4; otherwise it is the single
    // matching entry.
    String text = low && due ? words[3] + " " + words[4] : low ? words[3] : words[4];
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Creating a channel that already exists with this id changes nothing, so doing it on every
    // run is harmless.
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "RESERVE369", NotificationManager.IMPORTANCE_DEFAULT));
    // Tapping the notification opens MainActivity; the intent is never filled in later, so it can
    // be immutable.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    manager.notify(ID, new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle("RESERVE369")
        .setContentText(text)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build());
    // All work is done synchronously above, so false tells the scheduler nothing is left running.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // false means an interrupted run is not retried; the next periodic run still comes.
    return false;
  }
}
