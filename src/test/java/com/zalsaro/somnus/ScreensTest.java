package com.zalsaro.somnus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings, sleep log and theme, each reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stub.dialog().dismiss();
        home.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static String value(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.txtValue)).getText().toString();
    }

    private static void choose(Activity a, int row, int item) {
        a.findViewById(row).performClick();
        ((AlertDialog) Stub.dialog()).getListView().performItemClick(null, item, 0);
        Stub.dialog();
    }

    @Test public void settingsPickWakeVibrateVolumeAndPreview() {
        Activity a = open(R.id.btnSettings, SettingsActivity.class).get();
        choose(a, R.id.rowWake, 3);
        assertEquals(Store.WAKE_NATURE, Store.getWakeMode(app));
        choose(a, R.id.rowVibrate, 0);
        assertEquals(0, Store.getVibrate(app));
        choose(a, R.id.rowVolMax, 7);
        assertEquals("100%", value(a, R.id.rowVolMax));
        a.findViewById(R.id.rowPreview).performClick();
        assertEquals("「粉红噪声」还没就绪，先去音效库下载或导入", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rowSound).performClick();
        assertEquals(SoundLibraryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Window background and the colour of a row title. */
    private static int[] look(Activity a, int row) {
        return new int[]{((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor(),
                ((TextView) a.findViewById(row).findViewById(R.id.txtTitle)).getCurrentTextColor()};
    }

    @Test public void themePickedInSettingsChangesEveryScreen() throws Exception {
        // Robolectric keeps earlier tests' activities alive, and AppCompat recreates every one it
        // knows on a change of mode.
        java.lang.reflect.Field known = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        known.setAccessible(true);
        ((java.util.Collection<?>) known.get(null)).clear();
        int[] day = {0xFFF8F5F0, 0xFF24221F}, night = {0xFF17181C, 0xFFECEAE6};
        // The system is in night mode, and 跟随系统, the default, follows it.
        RuntimeEnvironment.setQualifiers("+night");
        ActivityController<SettingsActivity> settings = open(R.id.btnSettings, SettingsActivity.class);
        assertArrayEquals(night, look(settings.get(), R.id.rowTheme));
        choose(settings.get(), R.id.rowTheme, 1);
        assertEquals("始终浅色", value(settings.get(), R.id.rowTheme));
        assertArrayEquals(day, look(settings.get(), R.id.rowTheme));
        assertArrayEquals(day, look(Robolectric.buildActivity(MineActivity.class).setup().get(), R.id.rowCloud));
        choose(settings.get(), R.id.rowTheme, 2);
        assertArrayEquals(night, look(settings.get(), R.id.rowTheme));
        assertArrayEquals(night, look(Robolectric.buildActivity(MineActivity.class).setup().get(), R.id.rowCloud));
        choose(settings.get(), R.id.rowTheme, 0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertArrayEquals(night, look(settings.get(), R.id.rowTheme));
    }

    private static SleepLog.Rec rec(long ts, int mode, int real, int rating) {
        SleepLog.Rec r = new SleepLog.Rec();
        r.ts = ts; r.mode = mode; r.planMin = 30; r.realMin = real; r.rating = rating;
        return r;
    }

    @Test public void logShowsWeekReportAndSavesStarRating() {
        long now = System.currentTimeMillis();
        List<SleepLog.Rec> recs = new ArrayList<>();
        recs.add(rec(now - 3_600_000L, SleepLog.MODE_NAP, 20, 0));
        recs.add(rec(now - 7_200_000L, SleepLog.MODE_NAP, 30, 5));
        recs.add(rec(now - 8 * 86_400_000L, SleepLog.MODE_NAP, 45, 5));
        recs.add(rec(now - 60_000L, SleepLog.MODE_NIGHT, 450, 0));
        SleepLog.save(app, recs);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.txtWeek).performClick();
        Activity a = Robolectric.buildActivity(LogActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("本周午睡 2 次，平均 25 分钟；你的最佳午睡时长是 30 分钟，醒来最清醒",
                ((TextView) a.findViewById(R.id.txtWeekSummary)).getText().toString());
        assertEquals("25′", ((TextView) a.findViewById(R.id.statAvg)).getText().toString());
        ViewGroup list = a.findViewById(R.id.listRecords);
        assertEquals(4, list.getChildCount());
        // Second card (the 20-minute nap), its stars row, fourth star.
        ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getChildAt(4).performClick();
        assertEquals(4, SleepLog.load(app).get(0).rating);
        assertEquals(4, Store.getLastRating(app));
        assertEquals("★", ((TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getChildAt(4)).getText().toString());
    }

    @Test public void logScreenRegistersCloudSpace() throws Exception {
        Store.setCloudApi(app, "http://127.0.0.1:" + Stub.start("CloudServer", "PORT", "YOUR_REGISTER_TOKEN") + "/api.php");
        Activity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        a.findViewById(R.id.btnCloud).performClick();
        ((AlertDialog) Stub.dialog()).getListView().performItemClick(null, 0, 0);
        Stub.await(() -> CloudBackup.hasSpace(app));
        Stub.await(() -> ("空间码：" + CloudBackup.getCode(app) + "\n记下来，换手机要用").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, CloudBackup.getCode(app).length());
    }
}
