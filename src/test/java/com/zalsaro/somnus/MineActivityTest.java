package com.zalsaro.somnus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Mine screen, reached from the home screen: update, cloud backup and the Diag dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity mine() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stub.dialog().dismiss();
        home.findViewById(R.id.btnMine).performClick();
        return Robolectric.buildActivity(MineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void press(int button) {
        Stub.dialog().findViewById(button).performClick();
        Stub.dialog();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Opens the cloud menu and picks an item; an entered text goes into the dialog it opens. */
    private static void cloud(Activity a, int item, String text) throws Exception {
        a.findViewById(R.id.rowCloud).performClick();
        ((AlertDialog) Stub.dialog()).getListView().performItemClick(null, item, 0);
        Stub.dialog();
        if (text == null) return;
        find(Stub.dialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(android.R.id.button1);
    }

    private static void awaitToast(String text) throws Exception {
        Stub.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void updateResumesVerifiesAndInstalls() throws Exception {
        byte[] data = new byte[40_000];
        new java.util.Random(7).nextBytes(data);
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), data);
        Store.setUpdateUrl(app, "http://127.0.0.1:" + Stub.start("UpdateServer", apk.getPath(), "PORT", "2", "2.0", "修复") + "/version.json");
        String sha = hex(data);
        File dir = new File(app.getExternalFilesDir(null), "update");
        File part = new File(dir, "somnus-latest.apk.part");
        Activity a = mine();

        // A download cut short at 10 000 bytes, with wrong bytes in it: resumed, then refused.
        dir.mkdirs();
        Files.write(part.toPath(), new byte[10_000]);
        Files.write(new File(part.getPath() + ".etag").toPath(), ("\"" + sha.substring(0, 16) + "\"").getBytes());
        a.findViewById(R.id.rowUpdate).performClick();
        Stub.await(() -> Stub.dialog().isShowing());
        press(android.R.id.button1);
        awaitToast("下载失败：包校验失败（sha256 不一致，可能下载不完整）");
        assertFalse(part.exists());

        // The same cut with the right bytes resumes to the whole package, which goes to the installer.
        Files.write(part.toPath(), Arrays.copyOf(data, 10_000));
        Files.write(new File(part.getPath() + ".etag").toPath(), ("\"" + sha.substring(0, 16) + "\"").getBytes());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        a.findViewById(R.id.rowUpdate).performClick();
        Stub.await(() -> Stub.dialog().isShowing());
        press(android.R.id.button1);
        Stub.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zalsaro.somnus.fileprovider/update/somnus-latest.apk", install.getData().toString());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "somnus-latest.apk").toPath()));

        // Without leave to install packages the user is sent to that setting.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        a.findViewById(R.id.rowUpdate).performClick();
        Stub.await(() -> Stub.dialog().isShowing());
        press(android.R.id.button1);
        Stub.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        // Leaving the screen before the answer comes: no dialog on the closed screen.
        Dialog last = Stub.dialog();
        a.findViewById(R.id.rowUpdate).performClick();
        a.finish();
        Thread.sleep(1500);
        assertSame(last, Stub.dialog());
    }

    static String hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test public void cloudRegistersBacksUpJoinsRestoresAndUnbinds() throws Exception {
        Store.setCloudApi(app, "http://127.0.0.1:" + Stub.start("CloudServer", "PORT", "YOUR_REGISTER_TOKEN") + "/api.php");
        SleepLog.add(app, SleepLog.MODE_NAP, 30, 25, 4);
        SleepLog.add(app, SleepLog.MODE_NIGHT, 480, 470, 5);
        Activity a = mine();

        cloud(a, 0, null);
        Stub.await(() -> CloudBackup.hasSpace(app));
        String code = CloudBackup.getCode(app);
        awaitToast("空间码：" + code + "（请抄下，换设备用它恢复）");
        assertEquals("已开通", ((TextView) a.findViewById(R.id.rowCloud).findViewById(R.id.txtValue)).getText().toString());
        cloud(a, 2, null);
        press(android.R.id.button1);
        assertEquals(code, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        cloud(a, 0, null);
        awaitToast("已备份 2 条记录");

        // Unbinding, then no records as on a fresh install.
        cloud(a, 3, null);
        assertFalse(CloudBackup.hasSpace(app));
        assertEquals("未开通", ((TextView) a.findViewById(R.id.rowCloud).findViewById(R.id.txtValue)).getText().toString());
        SleepLog.save(app, new java.util.ArrayList<>());
        cloud(a, 1, "BADCODE1");
        awaitToast("失败：空间码不存在");
        cloud(a, 1, code);
        awaitToast("已恢复 2 条记录");
        assertEquals("已开通", ((TextView) a.findViewById(R.id.rowCloud).findViewById(R.id.txtValue)).getText().toString());
        assertEquals(470, SleepLog.load(app).get(1).realMin);
        assertEquals(4, SleepLog.load(app).get(0).rating);

    }

    @Test public void selfCheckAndLogDialogsShowCopyAndRefresh() {
        Activity a = mine();
        a.findViewById(R.id.rowSelfCheck).performClick();
        Dialog d = Stub.dialog();
        assertTrue(((TextView) find((View) find(d.getWindow().getDecorView(), android.widget.ScrollView.class), TextView.class)).getText().toString().contains("===== 运行日志 ====="));
        press(android.R.id.button3);
        assertTrue(Stub.dialog() != d && Stub.dialog().isShowing());
        press(android.R.id.button1);
        assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("===== 运行日志 ====="));
        a.findViewById(R.id.rowLog).performClick();
        TextView log = find((View) find(Stub.dialog().getWindow().getDecorView(), android.widget.ScrollView.class), TextView.class);
        assertTrue(log.getText().toString().contains("===== 最近错误 ====="));
    }
}
