package com.zalsaro.somnus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Nap, night and light sessions started from the home screen, the sleeping screen, the alarm and boot. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.zalsaro.somnus")
public class SessionTest {
    private ServiceController<SleepService> svc;

    /** The app's classes read the host's clock, which idling moves; it starts at the real time. */
    @org.junit.Before public void clock() { android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

    @After public void stop() { if (svc != null) svc.destroy(); }

    /** Taps a home card, picks an item in its dialog, confirms and runs the service the home screen started. */
    private Activity start(int card, int item) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(card).performClick();
        ((AlertDialog) Stub.dialog()).getListView().performItemClick(null, item, 0);
        ((AlertDialog) Stub.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (card != R.id.cardLight) {
            // The wake warning (no exact alarms, no battery exemption here) comes first; the
            // sleeping screen opens once it is answered.
            AlertDialog warning = (AlertDialog) Stub.dialog();
            assertNull(shadowOf(a).peekNextStartedActivity());
            warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        svc = Robolectric.buildService(SleepService.class).create();
        svc.get().onStartCommand(shadowOf(a).getNextStartedService(), 0, 1);
        idle(200);
        return a;
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(svc.get().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test public void napPlaysNapCurveWithAlarmAndOpensSleepingScreen() {
        Activity a = start(R.id.cardNap, 2);
        assertEquals(SleepingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SleepService.isRunning);
        assertEquals("入睡引导", SleepService.phaseLabel);
        assertEquals(30 * 60_000L, SleepService.remainMs, 1000);
        // The sound is not downloaded, so the synth plays, at the curve's gain: 40% under the 70% cap.
        NoiseSynth synth = ReflectionHelpers.getField(ReflectionHelpers.getField(svc.get(), "player"), "fallback");
        assertEquals(Math.sqrt(0.4) * 0.7, synth.getGain(), 0.01);
        assertEquals("nap", shadowOf(alarm().operation).getSavedIntent().getStringExtra("tag"));
        assertEquals(System.currentTimeMillis() + 30 * 60_000L, alarm().triggerAtTime, 1000);
        // A night start while the nap runs is ignored: the nap keeps its mode and its alarm.
        svc.get().onStartCommand(new Intent(a, SleepService.class).putExtra(SleepService.EXTRA_MODE, SleepService.MODE_NIGHT), 0, 2);
        assertEquals(SleepService.MODE_NAP, SleepService.currentMode);
        assertEquals("nap", shadowOf(alarm().operation).getSavedIntent().getStringExtra("tag"));
        assertEquals(System.currentTimeMillis() + 30 * 60_000L, alarm().triggerAtTime, 1000);
    }

    @Test public void nightArmsAlarmAtWakeTime() {
        start(R.id.cardNight, 1);
        assertEquals(SleepService.MODE_NIGHT, SleepService.currentMode);
        assertEquals("night", shadowOf(alarm().operation).getSavedIntent().getStringExtra("tag"));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(alarm().triggerAtTime);
        assertEquals(6, c.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(java.util.Calendar.MINUTE));
        assertEquals(alarm().triggerAtTime - System.currentTimeMillis(), SleepService.remainMs, 1000);
    }

    @Test public void lightMusicFadesOutAndTellsWhenDone() {
        start(R.id.cardLight, 1);
        assertEquals(45, Store.getLightMin(svc.get()));
        assertEquals("渐入", SleepService.phaseLabel);
        assertEquals(45 * 60_000L, SleepService.remainMs, 1000);
        assertNull(alarm());
        idle(46 * 60_000L);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("轻音乐时间到", shadowOf(nm).getNotification(SleepService.NOTIF_ID + 1)
                .extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test public void sleepingScreenPausesSetsVolumeSkipsAndStops() {
        Activity home = start(R.id.cardNap, 2);
        Activity s = Robolectric.buildActivity(SleepingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle(600);
        assertEquals("午睡中", ((TextView) s.findViewById(R.id.txtSleepMode)).getText().toString());
        assertEquals("入睡引导", ((TextView) s.findViewById(R.id.txtPhase)).getText().toString());
        assertTrue(((TextView) s.findViewById(R.id.txtStageList)).getText().toString().startsWith("① 入睡引导 3 分钟"));

        long at = alarm().triggerAtTime;
        s.findViewById(R.id.btnPlayPause).performClick();
        idle(100);
        assertTrue(SleepService.isPaused);
        assertNull(alarm());
        idle(5 * 60_000L);
        s.findViewById(R.id.btnPlayPause).performClick();
        idle(100);
        assertFalse(SleepService.isPaused);
        assertEquals(at + 5 * 60_000L, alarm().triggerAtTime, 1000);

        SeekBar vol = s.findViewById(R.id.volSeek);
        shadowOf(vol).getOnSeekBarChangeListener().onProgressChanged(vol, 40, true);
        idle(100);
        assertEquals(40, Store.getVolMax(s));

        s.findViewById(R.id.btnSkip).performClick();
        idle(200);
        assertEquals("强唤醒", SleepService.phaseLabel);
        // Skipped while paused: the short wake phase runs from the resume on.
        s.findViewById(R.id.btnPlayPause).performClick();
        idle(3 * 60_000L);
        s.findViewById(R.id.btnSkip).performClick();
        s.findViewById(R.id.btnPlayPause).performClick();
        idle(200);
        assertTrue(SleepService.remainMs <= 20_000);

        s.findViewById(R.id.btnStop).performClick();
        svc.get().onStartCommand(shadowOf(s).getNextStartedService(), 0, 2);
        assertTrue(s.isFinishing());
        assertEquals(1, SleepLog.load(s).size());
        assertEquals(30, SleepLog.load(s).get(0).planMin);
    }

    @Test public void alarmStopsServiceAndWakesPerSetting() {
        start(R.id.cardNap, 2);
        Store.setWakeMode(RuntimeEnvironment.getApplication(), Store.WAKE_RING);
        shadowOf(svc.get().getSystemService(AlarmManager.class)).fireAlarm(alarm());
        idle(100);
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(1, wake.getIntExtra("wakeup", 0));
        svc.get().onStartCommand(wake, 0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("该起床了", shadowOf(nm).getNotification(1002).extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test public void bootIsLogged() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot).size());
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertTrue(Diag.readLog(RuntimeEnvironment.getApplication()).contains("开机广播，恢复唤醒计划"));
    }
}
