/*
 * Drives the sound library screen end to end in one Robolectric test against a SoundServer process
 * that Stub starts. Steps build on each other, because downloads, the chosen sounds and the saved
 * scene stay in Store and SoundLibrary. The flow goes through downloading, playing, choosing a
 * main and overlay sound, and saving, applying and deleting a scene. It then checks SleepService's
 * log, drives AmbientPlayer directly, and imports a file and removes it.
 */
package com.zalsaro.somnus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The sound library against the sound server stand-in, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SoundLibraryTest {
    private ListView list;

    /**
     * Builds a fresh view for data row i at adapter position i + 1, so row(1) sits at position 2.
     * That is the position passed to the item click listeners below.
     */
    private View row(int i) { return list.getAdapter().getView(i + 1, null, list); }

    private String rowText(int i, int id) { return ((TextView) row(i).findViewById(id)).getText().toString(); }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper again so work
     * posted by the click has run before the next assertion.
     */
    private static void confirm() {
        Stub.dialog().findViewById(android.R.id.button1).performClick();
        Stub.dialog();
    }

    @Test public void listsDownloadsPreviewsMixesScenesAndImports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Diag.bind(app); // each test is a fresh process; Diag binds once per process
        // The host's media decoder: every prepared file plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Stub.start returns only after the SoundServer process prints its first line, so the
        // catalog can be fetched when the activity asks for it.
        Store.setSoundBase(app, "http://127.0.0.1:" + Stub.start("SoundServer", "stubs/sounds", "PORT") + "/");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.cardSound).performClick();
        Activity a = Robolectric.buildActivity(SoundLibraryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list = a.findViewById(R.id.listSounds);
        // Three adapter items means position 0 plus ocean and rain on the sleep tab; waiting for
        // the catalog entry as well keeps later lookups of rain from failing.
        Stub.await(() -> SoundLibrary.byId(app, "rain") != null && list.getAdapter().getCount() == 3);
        assertEquals("ocean", rowText(0, R.id.txtName));
        assertEquals("未下载 · 15 KB", rowText(1, R.id.txtMeta));
        a.findViewById(R.id.tabFocus).performClick();
        assertEquals("clock", rowText(0, R.id.txtName));
        // Back on the sleep tab so rows 0 and 1 are again ocean and rain for the steps below.
        a.findViewById(R.id.tabSleep).performClick();

        row(1).findViewById(R.id.btnAction).performClick();
        Stub.await(() -> SoundLibrary.isReady(app, "rain"));
        a.findViewById(R.id.btnDownloadAll).performClick();
        Stub.await(() -> SoundLibrary.readyCount(app) == 3);
        // The catalog's 16044 bytes for rain are the 15 KB in the meta line (16044 / 1024 ≈ 15.7);
        // the saved file must have the same length as the served one.
        assertEquals(16044, new File(app.getFilesDir(), "sounds/rain.wav").length());

        row(1).findViewById(R.id.btnAction).performClick();
        assertEquals("停止", rowText(1, R.id.btnAction));
        assertTrue(Diag.readLog(app).contains("开始播放环境音 rain"));

        // Selecting rain's row makes it the main sound; the aux button of row 0 then makes ocean
        // the overlay.
        list.performItemClick(row(1), 2, 0);
        assertEquals("rain", Store.getSoundId(app));
        row(0).findViewById(R.id.btnAux).performClick();
        SeekBar mix = a.findViewById(R.id.mixSeek);
        // Calls the listener directly with fromUser true, so 40 is taken as the overlay share
        // shown as ocean 40%.
        shadowOf(mix).getOnSeekBarChangeListener().onProgressChanged(mix, 40, true);
        assertEquals("ocean 40%", ((TextView) a.findViewById(R.id.txtMixAux)).getText().toString());

        ViewGroup scenes = a.findViewById(R.id.sceneRow);
        // The last child of the scene row opens a dialog; confirming it stores the current mix as
        // the first scene.
        scenes.getChildAt(scenes.getChildCount() - 1).performClick();
        confirm();
        assertEquals("rain+铺底", Store.getScenes(app).get(0)[0]);
        scenes.getChildAt(0).performClick();
        assertEquals("clock", Store.getAuxId(app));
        // Child 5 is the scene just saved: applying it after child 0 switched the overlay to clock
        // restores ocean and the 0.4 ratio from the seek bar.
        scenes.getChildAt(5).performClick();
        assertEquals("ocean", Store.getAuxId(app));
        assertEquals(0.4f, Store.getAuxRatio(app), 0.001f);

        SleepService s = Robolectric.buildService(SleepService.class).create().get();
        // Mode 0 for 15 minutes; both log lines show the service picking up the stored main and
        // overlay.
        s.onStartCommand(new Intent(app, SleepService.class).putExtra("mode", 0).putExtra("minutes", 15), 0, 1);
        assertTrue(Diag.readLog(app).contains("音源配置：主=rain 叠加=ocean 40%"));
        assertTrue(Diag.readLog(app).contains("已开启叠加音效 ocean 占比 40%"));
        s.onDestroy();

        // The player: a switch back within the crossfade keeps the first track; an undownloaded
        // one releases the file player for the synth.
        AmbientPlayer p = new AmbientPlayer(app);
        p.start("rain");
        // Reads the private current player so assertSame can show that switching back within a
        // second kept this instance.
        MediaPlayer rain = ReflectionHelpers.getField(p, "cur");
        p.setMain("ocean");
        p.setMain("rain");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertSame(rain, ReflectionHelpers.getField(p, "cur"));
        p.setMain("white");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rain).getState());
        p.stop();

        // A long click on the saved scene asks to delete it; confirming leaves no stored scenes.
        scenes.getChildAt(5).performLongClick();
        confirm();
        assertTrue(Store.getScenes(app).isEmpty());

        a.findViewById(R.id.btnImport).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the picker with a file URI for the same clock.wav the stub server serves,
        // resolved from the working directory.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/sounds/focus/clock.wav"))));
        a.findViewById(R.id.tabMine).performClick();
        // The mine tab then holds position 0 plus the one imported file.
        Stub.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("已就绪 · 15 KB · 我的音乐", rowText(0, R.id.txtMeta));
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 1, 0);
        confirm();
        assertTrue(SoundLibrary.imported(app).isEmpty());
    }
}
