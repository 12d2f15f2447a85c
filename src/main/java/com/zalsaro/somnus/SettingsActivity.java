/*
 * Shows a settings screen whose rows each display a value read from Store and open either the
 * sound library screen or a single-choice dialog. Every dialog writes the chosen value back to
 * Store and then calls refresh, which rereads all rows, so the labels follow the stored values.
 * onResume also refreshes, which picks up changes made in the library screen. The preview row
 * builds an AmbientPlayer for the selected sound, optionally layered with the aux sound, and a
 * main-thread Handler stops it after a few seconds. stopPreview is the single teardown path, run
 * before each new preview and on destroy.
 */
package com.zalsaro.somnus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/** 设置中心：列出各设置项，点整行打开对应的二级设置。 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Value text views of each row, looked up once in onCreate and rewritten by refresh; they stay
     * null until onCreate has run.
     */
    private TextView rowSoundVal, rowMixVal, rowWakeVal, rowVibrateVal, rowVolMaxVal, rowThemeVal, rowPreviewVal;
    /**
     * Used only for the delayed stopPreview, so clearing all its callbacks cancels just the
     * pending preview stop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The playing preview, or null when none; created in previewCurrent and released only through
     * stopPreview.
     */
    private AmbientPlayer preview;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeMode.apply(this);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Each row is a layout holding txtTitle and txtValue children; valOf and title reach into
        // it by the row id.
        rowSoundVal = valOf(R.id.rowSound);
        rowMixVal = valOf(R.id.rowMix);
        rowWakeVal = valOf(R.id.rowWake);
        rowVibrateVal = valOf(R.id.rowVibrate);
        rowVolMaxVal = valOf(R.id.rowVolMax);
        rowThemeVal = valOf(R.id.rowTheme);
        rowPreviewVal = valOf(R.id.rowPreview);

        title(R.id.rowSound, "助眠音效");
        title(R.id.rowMix, "叠加混音");
        title(R.id.rowWake, "唤醒方式");
        title(R.id.rowVibrate, "震动强度");
        title(R.id.rowVolMax, "音量上限");
        title(R.id.rowTheme, "显示主题");
        title(R.id.rowPreview, "试听当前音效");

        // 音效 → 二级：音效管理页
        findViewById(R.id.rowSound).setOnClickListener(v -> {
            // A failure to open the library is caught, logged through Diag.err and shown as a
            // toast instead of crashing the click.
            try { startActivity(new Intent(this, SoundLibraryActivity.class)); }
            catch (Throwable t) { Diag.err("打开音效库失败: " + t); Toast.makeText(this, "打开音效库失败", Toast.LENGTH_SHORT).show(); }
        });
        // 叠加混音 → 二级：音效管理页
        findViewById(R.id.rowMix).setOnClickListener(v -> {
            // Same destination as the sound row; this path only logs a failure and shows no toast.
            try { startActivity(new Intent(this, SoundLibraryActivity.class)); }
            catch (Throwable t) { Diag.err("打开音效库失败: " + t); }
        });
        // 唤醒方式 → 弹单选
        findViewById(R.id.rowWake).setOnClickListener(v -> pickWakeMode());
        // 震动强度 → 弹单选
        findViewById(R.id.rowVibrate).setOnClickListener(v -> pickVibrate());
        // 音量上限 → 弹单选
        findViewById(R.id.rowVolMax).setOnClickListener(v -> pickVolMax());
        // 显示主题 → 弹单选
        findViewById(R.id.rowTheme).setOnClickListener(v -> pickTheme());
        // 试听
        findViewById(R.id.rowPreview).setOnClickListener(v -> previewCurrent());
        // Fills the values at creation; onResume runs refresh again right after, which only
        // rereads Store.
        refresh();
    }

    @Override protected void onResume() { super.onResume(); refresh(); }
    /**
     * Stops the preview first so neither the player nor its delayed stop outlives the activity.
     */
    @Override protected void onDestroy() { stopPreview(); super.onDestroy(); }

    /**
     * Each picker calls this after saving, so the changed row shows its new value at once.
     */
    private void refresh() {
        rowSoundVal.setText(currentSoundName());
        rowMixVal.setText(mixSummary());
        rowWakeVal.setText(wakeModeName());
        rowVibrateVal.setText(vibrateName());
        rowVolMaxVal.setText(Store.getVolMax(this) + "%");
        rowThemeVal.setText(ThemeMode.label(Store.getThemeMode(this)));
        rowPreviewVal.setText("播放 5 秒");
    }

    /** 叠加混音摘要。 */
    private String mixSummary() {
        // Mixing off and an aux id missing from the library both read as 未开启; otherwise the ratio
        // is shown rounded, e.g. 0.456 gives 46%, with 未就绪 added when the sound is not ready.
        if (!Store.isAuxOn(this)) return "未开启";
        SoundItem auxSi = SoundLibrary.byId(this, Store.getAuxId(this));
        if (auxSi == null) return "未开启";
        boolean ready = SoundLibrary.isReady(this, auxSi);
        return auxSi.name + " " + Math.round(Store.getAuxRatio(this) * 100) + "%" + (ready ? "" : "（未就绪）");
    }

    /** 显示主题单选。 */
    private void pickTheme() {
        int[] modes = ThemeMode.values();
        String[] labels = ThemeMode.labels();
        int idx = 0;
        // Preselects the entry matching the stored mode; an unknown stored mode leaves the first
        // entry checked.
        for (int i = 0; i < modes.length; i++) if (modes[i] == Store.getThemeMode(this)) idx = i;
        new AlertDialog.Builder(this)
            .setTitle("显示主题")
            .setSingleChoiceItems(labels, idx, (d, w) -> {
                Store.setThemeMode(this, modes[w]);
                // Reapplies the theme right after saving it, before the dialog closes and the rows
                // are refreshed.
                ThemeMode.apply(this);
                d.dismiss();
                refresh();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private TextView valOf(int rowId) { return findViewById(rowId).findViewById(R.id.txtValue); }
    private void title(int rowId, String t) { ((TextView) findViewById(rowId).findViewById(R.id.txtTitle)).setText(t); }

    /** 唤醒方式名称。 */
    private String wakeModeName() {
        // Code 2 and any unknown value both show the gradual name, so the row is never empty.
        switch (Store.getWakeMode(this)) {
            case Store.WAKE_VIB: return "震动唤醒";
            case Store.WAKE_SILENT: return "静默唤醒";
            case Store.WAKE_NATURE: return "自然唤醒";
            case Store.WAKE_RING: return "铃声唤醒";
            case Store.WAKE_FADE:
            default: return "渐强唤醒";
        }
    }

    /** 震动强度名称。 */
    private String vibrateName() {
        // Unknown levels fall back to the medium label, matching the default selection in
        // pickVibrate.
        switch (Store.getVibrate(this)) {
            case 0: return "关闭";
            case 1: return "弱";
            case 3: return "强";
            case 2:
            default: return "中";
        }
    }

    /** 取当前助眠音效名（优先库里的显示名，回退保存的 id）。 */
    private String currentSoundName() {
        String id = Store.getSoundId(this);
        SoundItem si = SoundLibrary.byId(this, id);
        // When the saved id is not in the library, the raw id is shown instead of a name.
        if (si == null) return id;
        return si.name + (SoundLibrary.isReady(this, si) ? "" : "（未就绪）");
    }

    /** 弹出唤醒方式单选（「自然唤醒」存为 4）。 */
    private void pickWakeMode() {
        // Labels and values are parallel arrays indexed by dialog position, and the order is not
        // numeric: position 3 stores 4 and position 4 stores 3, so wakeModeName must keep its
        // codes in step with these values.
        final String[] labels = {"铃声", "震动", "渐强（推荐）", "自然唤醒", "静默"};
        final int[] values   = {Store.WAKE_RING, Store.WAKE_VIB, Store.WAKE_FADE, Store.WAKE_NATURE, Store.WAKE_SILENT};
        int idx = 0;
        for (int i = 0; i < values.length; i++) if (values[i] == Store.getWakeMode(this)) idx = i;
        new AlertDialog.Builder(this)
            .setTitle("唤醒方式")
            .setSingleChoiceItems(labels, idx, (d, w) -> {
                Store.setWakeMode(this, values[w]);
                d.dismiss();
                refresh();                                  // 刷新设置页这一行的值
                Toast.makeText(this, "已选择：" + labels[w], Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 弹出震动强度单选。 */
    private void pickVibrate() {
        final String[] labels = {"关闭", "弱", "中", "强"};
        final int[] values   = {0, 1, 2, 3};
        // Starting at position 2 (中) means an unmatched stored level still preselects medium.
        int idx = 2;
        for (int i = 0; i < values.length; i++) if (values[i] == Store.getVibrate(this)) idx = i;
        new AlertDialog.Builder(this)
            .setTitle("震动强度")
            .setSingleChoiceItems(labels, idx, (d, w) -> {
                Store.setVibrate(this, values[w]);
                d.dismiss();
                refresh();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 弹出音量上限单选。 */
    private void pickVolMax() {
        final int[] values = {30, 40, 50, 60, 70, 80, 90, 100};
        final String[] labels = {"30% 很轻", "40%", "50%", "60%", "70% 推荐", "80%", "90%", "100% 满"};
        // Position 5 is 80%, preselected when the stored limit is not one of the listed values.
        int idx = 5;
        for (int i = 0; i < values.length; i++) if (values[i] == Store.getVolMax(this)) idx = i;
        new AlertDialog.Builder(this)
            .setTitle("音量上限")
            .setSingleChoiceItems(labels, idx, (d, w) -> {
                Store.setVolMax(this, values[w]);
                d.dismiss();
                refresh();
                Toast.makeText(this, "音量上限 " + values[w] + "%", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 试听当前选中的助眠音效（就绪才播放，叠加混音一并试听）。 */
    private void previewCurrent() {
        String id = Store.getSoundId(this);
        SoundItem si = SoundLibrary.byId(this, id);
        // A missing or unready main sound ends the preview with a hint; the name falls back to the
        // raw id when the sound is not in the library.
        if (si == null || !SoundLibrary.isReady(this, si)) {
            Toast.makeText(this, "「" + (si != null ? si.name : id) + "」还没就绪，先去音效库下载或导入", Toast.LENGTH_LONG).show();
            return;
        }
        // Tears down any earlier preview and its pending stop before creating a new player, so
        // only one preview plays at a time.
        stopPreview();
        preview = new AmbientPlayer(this);
        preview.setGain(0.35f);           // 试听音量收低，不吵
        preview.setFadeIn(1500);          // 淡入较短，几秒内就能听到
        preview.start(id);
        String msg = "试听「" + si.name + "」…（5 秒）";
        // 顺带试听叠加混音：开了就一并播 aux
        if (Store.isAuxOn(this)) {
            SoundItem auxSi = SoundLibrary.byId(this, Store.getAuxId(this));
            if (auxSi != null && SoundLibrary.isReady(this, auxSi)) {
                preview.setAux(auxSi.id, Store.getAuxRatio(this));
                msg = "试听「" + si.name + " + " + auxSi.name + "」…（6 秒）";
            } else if (auxSi != null) {
                msg = "铺底「" + auxSi.name + "」未就绪，只试听主音效…（5 秒）";
            }
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // The delay is derived from the message text: only the combined-preview message contains 6
        // 秒, giving 6000 ms, otherwise 5000 ms, so editing those strings changes the timing.
        handler.postDelayed(this::stopPreview, msg.contains("6 秒") ? 6000 : 5000);
    }

    private void stopPreview() {
        // Also drops the pending timed stop, so an early call leaves no stale callback.
        handler.removeCallbacksAndMessages(null);
        if (preview != null) {
            // Errors from stopping are swallowed so teardown always reaches the null assignment.
            try { preview.stop(); } catch (Throwable ignored) {}
            preview = null;
        }
    }
}
