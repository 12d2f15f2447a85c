package com.zalsaro.somnus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: curves and stages, week report, stored defaults, wake modes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static long[] durations(RhythmEngine.Phase[] ps) {
        long[] d = new long[ps.length];
        for (int i = 0; i < ps.length; i++) d[i] = ps[i].durationMs;
        return d;
    }

    @Test public void napCurveScalesWithFloorsAndLightWake() {
        RhythmEngine.Phase[] p = RhythmEngine.napCurve(30);
        assertArrayEquals(new long[]{180_000, 1_020_000, 420_000, 180_000}, durations(p));
        assertEquals(40, p[0].fromPct);
        assertEquals(100, p[3].toPct);
        assertEquals("强唤醒", p[3].label);
        RhythmEngine.Phase[] light = RhythmEngine.napCurve(60, true);
        assertArrayEquals(new long[]{360_000, 2_220_000, 840_000, 180_000}, durations(light));
        assertEquals(70, light[3].toPct);
        assertEquals("自然唤醒", light[3].label);
        assertArrayEquals(new long[]{5_000, 10_000, 5_000, 5_000}, durations(RhythmEngine.napCurve(0)));
    }

    @Test public void nightCurveSplitsTotalAndKeepsMinimums() {
        RhythmEngine.Phase[] p = RhythmEngine.nightCurve(8 * 3_600_000L);
        assertArrayEquals(new long[]{1_152_000, 25_344_000, 864_000, 1_440_000}, durations(p));
        assertEquals(0, p[3].toPct);
        assertArrayEquals(new long[]{60_000, 60_000, 60_000, 120_000}, durations(RhythmEngine.nightCurve(60_000)));
    }

    @Test public void curveGainIsSquareRootOfClampedPercent() {
        assertEquals(Math.sqrt(0.525), RhythmEngine.curveGain(40, 65, 0.5f), 1e-4);
        assertEquals(1f, RhythmEngine.curveGain(50, 200, 1f), 1e-6);
        assertEquals(0f, RhythmEngine.curveGain(0, -50, 1f), 1e-6);
    }

    @Test public void engineTicksWithVolumeCapAndSkipsToShortWake() {
        float[] gain = new float[1];
        String[] label = new String[1];
        RhythmEngine e = new RhythmEngine(new AmbientPlayer(app), new RhythmEngine.Cb() {
            @Override public void onTick(int idx, RhythmEngine.Phase p, float g, long remain) { gain[0] = g; label[0] = p.label; }
            @Override public void onFinish() {}
        });
        e.setVolMax(50);
        e.start(RhythmEngine.nightCurve(8 * 3_600_000L));
        Stub.dialog();
        assertEquals("入睡引导", label[0]);
        assertEquals(Math.sqrt(0.35) * 0.5, gain[0], 0.01);
        e.skipToWake();
        assertEquals(3, e.currentPhase());
        assertEquals(20_000, e.remainMs(), 500);
        e.stop();
    }

    private static SleepLog.Rec rec(long ts, int plan, int real, int rating) {
        SleepLog.Rec r = new SleepLog.Rec();
        r.ts = ts; r.planMin = plan; r.realMin = real; r.rating = rating;
        return r;
    }

    @Test public void weekReportCountsUnreportedNapsAndRatesByPlannedMinutes() {
        assertEquals("尚无记录，开始第一次午睡吧", SleepLog.weekSummary(app));
        long now = System.currentTimeMillis();
        List<SleepLog.Rec> recs = new ArrayList<>();
        recs.add(rec(now - 1000, 20, 0, 4));
        recs.add(rec(now - 2000, 30, 50, 3));
        recs.add(rec(now - 3000, 20, 0, 5));
        SleepLog.save(app, recs);
        SleepLog.WeekReport w = SleepLog.report(app);
        assertEquals(3, w.napCount);
        assertEquals(17, w.avgMin);
        assertEquals(20, w.bestNapMin);
        assertEquals(2, w.ratedCount);
        recs.remove(2);
        recs.remove(0);
        SleepLog.save(app, recs);
        assertEquals("本周午睡 1 次，平均 50 分钟；醒后给个评分，就能算出你的最佳午睡时长", SleepLog.weekSummary(app));
    }

    @Test public void storeDefaults() {
        assertEquals(Store.WAKE_FADE, Store.getWakeMode(app));
        assertEquals(2, Store.getVibrate(app));
        assertEquals(70, Store.getVolMax(app));
        assertEquals(30, Store.getNapMin(app));
        assertEquals(30, Store.getLightMin(app));
        assertEquals("piano", Store.getLightMusicId(app));
        assertEquals("06:30", Store.getNightTime(app));
        assertEquals("pink", Store.getSoundId(app));
        assertFalse(Store.isSoundChosen(app));
        assertEquals(0.35f, Store.getAuxRatio(app), 1e-6);
        assertFalse(Store.isAuxOn(app));
        assertEquals(ThemeMode.SYSTEM, Store.getThemeMode(app));
        assertTrue(Store.getScenes(app).isEmpty());
    }

    private String wake(int mode, boolean night) {
        Store.setWakeMode(app, mode);
        shadowOf(vibrator()).setHasVibrator(true);
        AlarmGuard.fire(app, night);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private Vibrator vibrator() { return app.getSystemService(VibratorManager.class).getDefaultVibrator(); }

    @Test public void wakeModesRingVibrateOrOnlyNotify() {
        assertEquals("该起床了", wake(Store.WAKE_FADE, false));
        assertArrayEquals(new long[]{200, 700, 500, 700, 800, 700, 1100, 700}, shadowOf(vibrator()).getPattern());
        assertEquals("该起床了", wake(Store.WAKE_VIB, false));
        assertArrayEquals(new long[]{200, 1000, 500, 1000, 800, 1000}, shadowOf(vibrator()).getPattern());
        assertEquals("该起床了", wake(Store.WAKE_RING, false));
        assertEquals(2, shadowOf(vibrator()).getPattern().length / 2);
        assertEquals("午睡结束（自然唤醒）", wake(Store.WAKE_NATURE, false));
        assertEquals("睡眠结束", wake(Store.WAKE_SILENT, false));
        assertEquals("睡眠结束", wake(Store.WAKE_RING, true));
        Store.setVibrate(app, 0);
        Store.setWakeMode(app, Store.WAKE_VIB);
        shadowOf(vibrator()).setHasVibrator(true);
        long[] before = shadowOf(vibrator()).getPattern();
        AlarmGuard.fire(app, false);
        assertArrayEquals(before, shadowOf(vibrator()).getPattern());
    }
}
