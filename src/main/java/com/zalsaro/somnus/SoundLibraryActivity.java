/*
 * Shows the sound library as a tabbed list under a mixer header. From it the user picks a main
 * sound, layers a second ready sound under it at 0..100%, previews, downloads, imports and deletes
 * sounds, and saves or applies scene presets. All selection state lives in Store: each action
 * writes there and then calls refresh, which rebuilds the rows from SoundLibrary for the current
 * tab and calls refreshMixer to redraw the header, the scene chips and the row markers from Store.
 * Download, import and manifest callbacks reach the UI through postUi. Only one AmbientPlayer
 * preview runs at a time; onAction or previewMix starts it, and stopPreview or a timer on h ends
 * it.
 */
package com.zalsaro.somnus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 声音库：三个 Tab——助眠 / 专注 / 我的音乐。
 * - 可把一条已就绪的音效设为「铺底音效」与主音效叠加，比例 0..100%。
 */
public class SoundLibraryActivity extends AppCompatActivity {

    /**
     * Each preset is name, main sound id, aux sound id and aux percent as a string. applyScene
     * reads the columns in that order, and user presets from Store.getScenes are read with the
     * same layout.
     */
    private static final String[][] BUILTIN_SCENES = {
            {"雨天书房", "rain", "clock", "20"},
            {"林间露营", "forest", "fire", "30"},
            {"溪谷清晨", "stream", "night", "20"},
            {"深夜白噪", "brown", "rain", "25"},
            {"专注轻音乐", "piano", "pad", "15"},
    };

    private static final int TAB_SLEEP = 0, TAB_FOCUS = 1, TAB_MINE = 2;
    /**
     * Selected tab; refresh uses it to filter rows and choose the summary label, and onRowClick
     * uses it for the toast wording.
     */
    private int tab = TAB_SLEEP;

    private ListView list;
    private TextView txtSummary;
    private TextView tabSleep, tabFocus, tabMine;
    private SoundAdapter adapter;
    /**
     * The only live preview player; stopPreview stops and nulls it before any new one is created,
     * so two previews never play together.
     */
    private AmbientPlayer preview;
    /**
     * Id of the sound being previewed, or null when nothing plays; getView compares it per row to
     * show the stop label, and the auto-stop timers check it before stopping.
     */
    private String previewingId = null;
    /**
     * Main-thread handler shared by postUi and the preview auto-stop timers; stopPreview clears
     * every pending runnable on it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    // mixer 局部控件
    private View mixer;
    private TextView txtMixMain, txtMixAux, txtMixRatio;
    private SeekBar mixSeek;
    private LinearLayout sceneRow;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ThemeMode.apply(this);
        setContentView(R.layout.activity_sound_library);

        list = findViewById(R.id.listSounds);
        txtSummary = findViewById(R.id.txtSummary);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnImport).setOnClickListener(v -> pickAudio());
        findViewById(R.id.btnDownloadAll).setOnClickListener(v -> downloadAll());

        // 顶部 Tab
        tabSleep = findViewById(R.id.tabSleep);
        tabFocus = findViewById(R.id.tabFocus);
        tabMine = findViewById(R.id.tabMine);
        tabSleep.setOnClickListener(v -> switchTab(TAB_SLEEP));
        tabFocus.setOnClickListener(v -> switchTab(TAB_FOCUS));
        tabMine.setOnClickListener(v -> switchTab(TAB_MINE));
        refreshTabs();

        // mixer 填入 ListView header
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with the list as parent but not attached, so it gets list layout params before
        // being added as the header; every list position is then shifted by one, which the item
        // listeners undo.
        mixer = inflater.inflate(R.layout.view_mixer, list, false);
        txtMixMain = mixer.findViewById(R.id.txtMixMain);
        txtMixAux = mixer.findViewById(R.id.txtMixAux);
        txtMixRatio = mixer.findViewById(R.id.txtMixRatio);
        mixSeek = mixer.findViewById(R.id.mixSeek);
        sceneRow = mixer.findViewById(R.id.sceneRow);
        // SeekBar
        int initPct = Math.round(Store.getAuxRatio(this) * 100f);
        mixSeek.setProgress(initPct);
        txtMixRatio.setText(initPct + "%");
        mixSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                txtMixRatio.setText(p + "%");
                // Only user drags change Store. refreshMixer also calls setProgress, which fires
                // this listener with user false, so the guard keeps that call from writing back or
                // re-entering refreshMixer.
                if (user) {
                    // Dragging to 0 turns the layer off entirely by clearing the aux id.
                    if (p <= 0) Store.setAux(SoundLibraryActivity.this, "", 0);
                    else {
                        String cur = Store.getAuxId(SoundLibraryActivity.this);
                        // With no aux id chosen nothing is stored, so the refreshMixer call below
                        // snaps the bar back to the stored ratio.
                        if (!cur.isEmpty()) Store.setAux(SoundLibraryActivity.this, cur, p);
                    }
                    refreshMixer();
                    // 预听中能即时改 aux 的音量
                    if (preview != null && previewingId != null) {
                        // The ratio is re-read from Store rather than taken from p, so the player
                        // always gets what Store kept.
                        preview.setAux(Store.getAuxId(SoundLibraryActivity.this),
                                Store.getAuxRatio(SoundLibraryActivity.this));
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        mixer.findViewById(R.id.btnMixPreview).setOnClickListener(v -> previewMix());
        mixer.findViewById(R.id.btnMixClear).setOnClickListener(v -> clearAux());
        mixer.findViewById(R.id.btnMixAuxPick).setOnClickListener(v -> pickAuxSound());
        mixer.findViewById(R.id.btnMixMainPick).setOnClickListener(v -> pickMainSound());
        // With isSelectable true the header is a clickable position; the item listeners turn it
        // into index -1, which itemAt maps to null.
        list.addHeaderView(mixer, null, true);

        adapter = new SoundAdapter();
        list.setAdapter(adapter);

        list.setOnItemClickListener((p, v, position, id) -> {
            // Position 0 is the mixer header, so with one header, list position 3 becomes row 2.
            int idx = position - list.getHeaderViewsCount();
            SoundItem it = adapter.itemAt(idx);
            if (it != null) onRowClick(it);
        });
        list.setOnItemLongClickListener((p, v, position, id) -> {
            int idx = position - list.getHeaderViewsCount();
            SoundItem it = adapter.itemAt(idx);
            // A long press deletes an imported sound or clears the cached copy of a ready
            // built-in; returning false otherwise leaves the press unconsumed.
            if (it != null && it.isImported()) { confirmDelete(it); return true; }
            if (it != null && it.isBuiltin() && SoundLibrary.isReady(this, it)) {
                confirmClearCache(it); return true;
            }
            return false;
        });

        // The list is drawn now from what SoundLibrary already has, and drawn again when the
        // manifest callback fires, on whichever thread, through postUi.
        SoundLibrary.loadManifest(this, m -> postUi(this::refresh));
        refresh();

        // The hint shows once; writing the flag afterwards means later launches find it non-empty.
        if (Store.getStr(this, "hint_row_click", "").isEmpty()) {
            Toast.makeText(this,
                    "点音效名字 = 设为主音效；行右侧按钮 = 试听/下载；「叠加」= 铺底",
                    Toast.LENGTH_LONG).show();
            Store.setStr(this, "hint_row_click", "1");
        }
    }

    /**
     * Stopping here releases the preview player and drops its pending auto-stop timer, along with
     * anything else queued on h.
     */
    @Override protected void onDestroy() { stopPreview(); super.onDestroy(); }

    private void switchTab(int t) {
        // Re-tapping the active tab does nothing, which avoids a needless rebuild.
        if (tab == t) return;
        tab = t;
        refreshTabs();
        refresh();
    }

    private void refreshTabs() {
        styleTab(tabSleep, tab == TAB_SLEEP);
        styleTab(tabFocus, tab == TAB_FOCUS);
        styleTab(tabMine, tab == TAB_MINE);
    }
    /**
     * Color and weight are the only tab markers; with a null theme, getColor returns the plain
     * resource value.
     */
    private void styleTab(TextView t, boolean active) {
        t.setTextColor(getResources().getColor(active ? R.color.accent : R.color.text_secondary, null));
        t.setTypeface(t.getTypeface(), active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    /**
     * Filters SoundLibrary.all for the current tab, counts the shown items that are ready and
     * their total size, hands the rows to the adapter, writes the summary line, then redraws the
     * mixer.
     */
    private void refresh() {
        List<SoundItem> all = SoundLibrary.all(this);
        List<Row> rows = new ArrayList<>();
        int ready = 0, total = 0;
        long used = 0;
        for (SoundItem it : all) {
            if (it.isBuiltin()) {
                // A built-in with a null or empty category counts as sleep. On the focus tab only
                // focus items pass, on the sleep tab only sleep items, and on the mine tab none.
                if (tab == TAB_MINE) continue;
                String cat = (it.category != null && !it.category.isEmpty()) ? it.category : "sleep";
                boolean focusTab = TAB_FOCUS == tab;
                if (focusTab && !"focus".equals(cat)) continue;
                if (!focusTab && !"sleep".equals(cat)) continue;
            } else {
                if (tab != TAB_MINE) continue; // 导入的只在「我的音乐」里显示
            }
            // Readiness is checked once here and kept in the Row, so getView shows this snapshot
            // until the next refresh.
            boolean isReady = SoundLibrary.isReady(this, it);
            total++;
            // Only ready items add to the size, summed as long and shown in whole KB: 1,536,000
            // bytes shows as 1500 KB.
            if (isReady) { ready++; used += it.bytes; }
            rows.add(new Row(it, isReady));
        }
        adapter.setRows(rows);

        String tabName = (tab == TAB_FOCUS) ? "专注" : (tab == TAB_MINE ? "我的音乐" : "助眠");
        String curId = Store.getSoundId(this);
        SoundItem cur = SoundLibrary.byId(this, curId);
        // If the stored id is not in the library, the raw id is shown in place of a name.
        String curName = cur != null ? cur.name : curId;
        setSummary("当前音效：" + curName + "　「" + tabName + "」已就绪 " + ready + "/" + total
                + "　占用 " + (used / 1024L) + " KB");

        refreshMixer();
    }

    /**
     * Redraws the header from Store alone: main name with a not-ready mark, aux name and percent
     * or the off label, bar position and dimming, then the scene chips. Last, the adapter rebinds
     * so the row markers follow the same state.
     */
    private void refreshMixer() {
        String curId = Store.getSoundId(this);
        SoundItem cur = SoundLibrary.byId(this, curId);
        txtMixMain.setText(cur != null ? cur.name + (SoundLibrary.isReady(this, cur) ? "" : "（未就绪）") : curId);
        String auxId = Store.getAuxId(this);
        float auxR = Store.getAuxRatio(this);
        // On/off comes from Store.isAuxOn, not from whether an id or ratio happens to be stored.
        boolean enabled = Store.isAuxOn(this);
        if (!enabled) {
            txtMixAux.setText("未开启");
        } else {
            SoundItem a = SoundLibrary.byId(this, auxId);
            String nm = (a != null) ? a.name : auxId;
            boolean ok = a != null && SoundLibrary.isReady(this, a);
            txtMixAux.setText(nm + " " + Math.round(auxR * 100) + "%" + (ok ? "" : "（未就绪）"));
        }
        // This fires the slider listener with user false, which only updates the label.
        mixSeek.setProgress(Math.round(auxR * 100));
        txtMixRatio.setText(Math.round(auxR * 100) + "%");
        // 铺底未开启 → 灰显
        mixer.findViewById(R.id.rowMixRatio).setAlpha(enabled ? 1f : 0.4f);
        mixer.findViewById(R.id.btnMixClear).setAlpha(enabled ? 1f : 0.4f);

        // Chips are rebuilt on every mixer redraw, including each user slider step.
        renderScenes();
        adapter.notifyDataSetChanged();
    }

    private void setSummary(String s) { txtSummary.setText(s); }

    /**
     * Only ready items can become the main sound; a missing built-in and a missing imported file
     * get different hints.
     */
    private void onRowClick(SoundItem it) {
        if (!SoundLibrary.isReady(this, it)) {
            if (it.isBuiltin()) Toast.makeText(this, "「" + it.name + "」还没下载，点右侧按钮下载", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "「" + it.name + "」文件不存在了", Toast.LENGTH_SHORT).show();
            return;
        }
        Store.setSoundId(this, it.id);
        String tabName = (tab == TAB_FOCUS) ? "专注音效" : (tab == TAB_MINE ? "播放音效" : "助眠音效");
        Toast.makeText(this, "已设为" + tabName + "：" + it.name, Toast.LENGTH_SHORT).show();
        refresh();
    }

    /**
     * Toggles the aux layer from a row. Not-ready items and the current main are refused, the
     * active aux is cleared, and any other item becomes the aux.
     */
    private void onAuxClick(SoundItem it) {
        if (!SoundLibrary.isReady(this, it)) {
            Toast.makeText(this, "「" + it.name + "」还没就绪，先下载或导入", Toast.LENGTH_SHORT).show();
            return;
        }
        if (it.id.equals(Store.getSoundId(this))) {
            Toast.makeText(this, "它已经是主音效了，换个别的来铺底", Toast.LENGTH_SHORT).show();
            return;
        }
        // 同一键：未开启 → 开启；已是当前 aux → 取消叠加
        String curAux = Store.getAuxId(this);
        if (it.id.equals(curAux) && Store.isAuxOn(this)) {
            clearAux(); Toast.makeText(this, "已取消铺底音效", Toast.LENGTH_SHORT).show();
            return;
        }
        // The percent is at least 10 so a new layer can be heard even after the bar sat at 0: a
        // stored 0.0 gives 10, while 0.3 gives 30.
        int pct = Math.max(10, Math.round(Store.getAuxRatio(this) * 100));
        Store.setAux(this, it.id, pct);
        Toast.makeText(this, "已设为铺底音效：" + it.name + " " + pct + "%", Toast.LENGTH_SHORT).show();
        refresh();
    }

    private void clearAux() {
        // Clearing writes an empty id and 0, the same state the slider reaches at 0.
        if (!Store.isAuxOn(this)) { Toast.makeText(this, "当前没有铺底音效", Toast.LENGTH_SHORT).show(); return; }
        Store.setAux(this, "", 0);
        Toast.makeText(this, "已清除铺底音效", Toast.LENGTH_SHORT).show();
        refresh();
    }

    // ===== 场景 =====
    private void renderScenes() {
        // Rebuilds the chip row from scratch: built-in presets, then user presets, then the save
        // chip. The null check covers a layout without the scene row.
        if (sceneRow == null) return;
        sceneRow.removeAllViews();
        // Built-in
        for (String[] s : BUILTIN_SCENES) {
            sceneRow.addView(sceneChip(s[0], false, v -> applyScene(s[0], s[1], s[2], s[3])));
        }
        // User
        for (String[] s : Store.getScenes(this)) {
            sceneRow.addView(sceneChip(s[0], true, v -> applyScene(s[0], s[1], s[2], s[3])));
        }
        // Save current
        TextView saveBtn = sceneChip("＋ 存为场景", false, v -> saveSceneDialog());
        saveBtn.setTextColor(getResources().getColor(R.color.accent, null));
        sceneRow.addView(saveBtn);
    }

    /**
     * Builds one chip; the padding and margin values are raw pixels, not dp.
     */
    private TextView sceneChip(String label, boolean removable, View.OnClickListener click) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(12);
        t.setTextColor(getResources().getColor(R.color.text_primary, null));
        t.setBackgroundResource(R.drawable.bg_btn_mini);
        t.setPadding(28, 14, 28, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 16, 0);
        t.setLayoutParams(lp);
        t.setClickable(true);
        t.setFocusable(true);
        t.setOnClickListener(click);
        if (removable) {
            t.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle("删除场景「" + label + "」？")
                        .setMessage("只删这个预设，已设置的音效不受影响。")
                        .setPositiveButton("删除", (d, w) -> {
                            // Deletion goes by label, and the row is rebuilt so the chip
                            // disappears.
                            Store.deleteScene(this, label);
                            renderScenes();
                            Toast.makeText(this, "已删除场景：" + label, Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            });
        }
        return t;
    }

    /**
     * Stores the preset's main id directly, without a readiness check. It then either sets the aux
     * at the parsed percent or clears it when the aux column is empty.
     */
    private void applyScene(String name, String main, String aux, String ratioStr) {
        if (main == null || main.isEmpty()) return;
        Store.setSoundId(this, main);
        if (aux != null && !aux.isEmpty()) {
            int r = 20;
            // A non-numeric percent keeps the default of 20.
            try { r = Integer.parseInt(ratioStr); } catch (Throwable ignored) {}
            Store.setAux(this, aux, r);
        } else {
            Store.setAux(this, "", 0);
        }
        refresh();
        Toast.makeText(this, "已切换到场景：" + name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Main id, aux id and percent are captured when the dialog opens, so the saved preset reflects
     * that moment and not later edits.
     */
    private void saveSceneDialog() {
        String curId = Store.getSoundId(this);
        SoundItem cur = SoundLibrary.byId(this, curId);
        final String name = cur != null ? cur.name : curId;
        // With the layer off, the aux id is empty and the saved percent is 0, so applying this
        // preset later turns the layer off.
        final String auxId = Store.isAuxOn(this) ? Store.getAuxId(this) : "";
        final int pct = Math.round(Store.getAuxRatio(this) * 100);
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // The suggested name is the main sound's name, with a suffix when a layer is on; the
        // cursor goes to the end for editing.
        input.setText(auxId.isEmpty() ? name : name + "+铺底");
        input.setSelection(input.getText().length());
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("存为场景")
                .setMessage("保存当前的主音效与铺底设置，之后一键切换。")
                .setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    String sceneName = input.getText() == null ? "" : input.getText().toString().trim();
                    // A blank name is rejected with a toast; the dialog still closes, since the
                    // positive button dismisses it.
                    if (sceneName.isEmpty()) { Toast.makeText(this, "场景名不能为空", Toast.LENGTH_SHORT).show(); return; }
                    Store.addScene(this, sceneName, curId, auxId, auxId.isEmpty() ? 0 : pct);
                    renderScenes();
                    Toast.makeText(this, "已保存场景：" + sceneName, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ===== 选铺底音效 =====
    private void pickAuxSound() {
        // Candidates are ready items other than the current main, so the aux list never offers the
        // main sound.
        List<SoundItem> candidates = new ArrayList<>();
        for (SoundItem it : SoundLibrary.all(this)) {
            if (SoundLibrary.isReady(this, it) && !it.id.equals(Store.getSoundId(this))) candidates.add(it);
        }
        if (candidates.isEmpty()) { Toast.makeText(this, "没有其它可用音源，先下载几个或导入音乐", Toast.LENGTH_LONG).show(); return; }
        String[] names = new String[candidates.size()];
        String curAux = Store.getAuxId(this);
        // Preselects the current aux; if it is not a candidate, the first entry is highlighted.
        int sel = 0;
        for (int i = 0; i < candidates.size(); i++) {
            names[i] = candidates.get(i).name;
            if (candidates.get(i).id.equals(curAux)) sel = i;
        }
        // Tapping an entry applies it at once and closes the dialog; the floor of 10 matches
        // onAuxClick.
        new AlertDialog.Builder(this).setTitle("选一个铺底音效").setSingleChoiceItems(names, sel, (d, w) -> {
            int pct = Math.max(10, Math.round(Store.getAuxRatio(this) * 100));
            Store.setAux(this, candidates.get(w).id, pct);
            d.dismiss();
            Toast.makeText(this, "铺底音效：" + names[w] + " " + pct + "%", Toast.LENGTH_SHORT).show();
            refresh();
        }).setNegativeButton("取消", null).show();
    }

    // ===== 选主音效 =====
    private void pickMainSound() {
        // Candidates are ready items, minus the aux only while the layer is on; an aux id kept in
        // Store with the layer off stays selectable.
        List<SoundItem> candidates = new ArrayList<>();
        for (SoundItem it : SoundLibrary.all(this)) {
            if (!SoundLibrary.isReady(this, it)) continue;
            if (it.id.equals(Store.getAuxId(this)) && Store.isAuxOn(this)) continue; // 铺底不能同时是主音效
            candidates.add(it);
        }
        if (candidates.isEmpty()) { Toast.makeText(this, "没有其它可用音源，先下载几个或导入音乐", Toast.LENGTH_LONG).show(); return; }
        String[] names = new String[candidates.size()];
        String curId = Store.getSoundId(this);
        int sel = 0;
        for (int i = 0; i < candidates.size(); i++) {
            names[i] = candidates.get(i).name;
            if (candidates.get(i).id.equals(curId)) sel = i;
        }
        new AlertDialog.Builder(this).setTitle("选一个主音效").setSingleChoiceItems(names, sel, (d, w) -> {
            // Changing the main here leaves the aux setting as it is.
            Store.setSoundId(this, candidates.get(w).id);
            d.dismiss();
            Toast.makeText(this, "主音效已换成：" + names[w], Toast.LENGTH_SHORT).show();
            refresh();
        }).setNegativeButton("取消", null).show();
    }

    // ===== 行右侧按钮：试听/下载 =====
    private void onAction(SoundItem it) {
        // Right-hand row button. It downloads a missing built-in and refuses a missing import; it
        // stops the preview if this row is playing, otherwise it starts a 5-second preview.
        if (!SoundLibrary.isReady(this, it)) {
            if (it.isBuiltin()) downloadOne(it);
            else Toast.makeText(this, "文件不存在，请重新导入", Toast.LENGTH_SHORT).show();
            return;
        }
        if (it.id.equals(previewingId)) {
            stopPreview();
            adapter.notifyDataSetChanged();
            return;
        }
        // Any earlier preview and its timer are cleared before the new player is built.
        stopPreview();
        previewingId = it.id;
        preview = new AmbientPlayer(this);
        // 试听用固定的较低音量
        preview.setGain(0.35f);
        preview.setFadeIn(1500);
        preview.start(it.id);
        Toast.makeText(this, "试听「" + it.name + "」…（5 秒）", Toast.LENGTH_SHORT).show();
        // The timer acts only if this same sound is still previewing; a manual stop or a newer
        // preview has already removed it through stopPreview.
        h.postDelayed(() -> { if (it.id.equals(previewingId)) { stopPreview(); adapter.notifyDataSetChanged(); } }, 5000);
        adapter.notifyDataSetChanged();
    }

    // mixer 中「试听混音」：同时播放当前主音效与铺底（如果有）
    private void previewMix() {
        // Plays the current main and, when the layer is on, the aux at the stored ratio.
        // previewingId is set to the main id, so that row shows the stop label and the timer can
        // match it.
        String curId = Store.getSoundId(this);
        SoundItem cur = SoundLibrary.byId(this, curId);
        if (cur == null || !SoundLibrary.isReady(this, cur)) {
            Toast.makeText(this, "主音效还没就绪，先下载或导入", Toast.LENGTH_LONG).show();
            return;
        }
        stopPreview();
        previewingId = curId;
        preview = new AmbientPlayer(this);
        // 试听用固定的较低音量
        preview.setGain(0.35f);
        preview.setFadeIn(1500);
        preview.start(curId);
        long stopDelay;
        if (Store.isAuxOn(this)) {
            // The aux is added after start, at the same ratio the slider shows.
            preview.setAux(Store.getAuxId(this), Store.getAuxRatio(this));
            Toast.makeText(this, "试听混音：「" + cur.name + "」+ 铺底…（6 秒）", Toast.LENGTH_SHORT).show();
            stopDelay = 6000;
        } else {
            Toast.makeText(this, "还没设铺底音效，先试听主音效「" + cur.name + "」…（5 秒）", Toast.LENGTH_SHORT).show();
            stopDelay = 5000;
        }
        h.postDelayed(() -> { if (curId.equals(previewingId)) { stopPreview(); adapter.notifyDataSetChanged(); } }, stopDelay);
        adapter.notifyDataSetChanged();
    }

    private void stopPreview() {
        // Clearing previewingId first means any timer that still runs finds no match; stop errors
        // are swallowed so the player reference is always dropped.
        previewingId = null;
        h.removeCallbacksAndMessages(null);
        if (preview != null) { try { preview.stop(); } catch (Throwable ignored) {} preview = null; }
    }

    // ===== 下载 =====
    private void downloadOne(SoundItem it) {
        // The dialog cannot be cancelled and stays up until onDone or onFail dismisses it.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在下载「" + it.name + "」…");
        pd.setCancelable(false);
        pd.show();
        SoundLibrary.download(this, it.id, new SoundLibrary.ProgressCb() {
            @Override public void onProgress(int p, long r, long t) {
                // Negative progress shows as 0. Callbacks may arrive off the main thread, so all
                // UI work here goes through postUi.
                postUi(() -> pd.setProgress(p < 0 ? 0 : p));
            }
            @Override public void onDone(File f) {
                // A downloaded item is not selected automatically; refresh only marks it ready.
                postUi(() -> { pd.dismiss(); Toast.makeText(SoundLibraryActivity.this, "已下载「" + it.name + "」，点一下即可启用", Toast.LENGTH_SHORT).show(); refresh(); });
            }
            @Override public void onFail(String why) { postUi(() -> { pd.dismiss(); Toast.makeText(SoundLibraryActivity.this, "下载失败：" + why, Toast.LENGTH_LONG).show(); }); }
        });
    }

    /**
     * Queues every built-in that is not ready and downloads them one after another through next.
     */
    private void downloadAll() {
        List<SoundItem> todo = new ArrayList<>();
        for (SoundItem it : SoundLibrary.builtin(this)) if (!SoundLibrary.isReady(this, it)) todo.add(it);
        if (todo.isEmpty()) { Toast.makeText(this, "内置音效已全部下载", Toast.LENGTH_SHORT).show(); return; }
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("准备下载…"); pd.setCancelable(false); pd.show();
        next(todo, new int[]{0}, pd);
    }

    /**
     * Each call starts one download, and its callback advances the shared counter and calls next
     * again, so downloads run strictly in sequence; the one-element array lets the callbacks
     * change the count. With three items where the second fails, a toast names it, the third still
     * runs, and the summary follows.
     */
    private void next(List<SoundItem> todo, int[] idx, ProgressDialog pd) {
        if (idx[0] >= todo.size()) {
            // The summary reports all cached bytes from SoundLibrary, not only those from this
            // batch.
            postUi(() -> { pd.dismiss(); Toast.makeText(this, "内置音效下载完成，共 " + (SoundLibrary.cachedBytes(this) / 1024L) + " KB", Toast.LENGTH_LONG).show(); refresh(); });
            return;
        }
        SoundItem it = todo.get(idx[0]);
        // The index is copied so the posted message keeps this item's number after the counter
        // moves on.
        int i = idx[0];
        postUi(() -> pd.setMessage("正在下载 " + (i + 1) + "/" + todo.size() + "：" + it.name));
        SoundLibrary.download(this, it.id, new SoundLibrary.ProgressCb() {
            @Override public void onProgress(int p, long r, long t) {}
            @Override public void onDone(File f) { idx[0]++; next(todo, idx, pd); }
            @Override public void onFail(String why) { idx[0]++; postUi(() -> Toast.makeText(SoundLibraryActivity.this, "「" + it.name + "」失败：" + why, Toast.LENGTH_SHORT).show()); next(todo, idx, pd); }
        });
    }

    // ===== 导入 =====
    private void pickAudio() {
        // Opens the system document picker for audio; the extra MIME types also admit ogg and
        // generic binary files. Request code 9001 is what onActivityResult checks.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "application/ogg", "application/octet-stream"});
        try { startActivityForResult(Intent.createChooser(i, "选择音频文件"), 9001); }
        catch (Throwable t) { Toast.makeText(this, "系统没有文件选择器：" + t, Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancelled picks and results without data.
        if (req != 9001 || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在导入…"); pd.setCancelable(false); pd.show();
        // The result comes back through callbacks moved to the main thread by postUi; success
        // refreshes the list, and failure only reports the reason.
        SoundLibrary.importFile(this, uri, new SoundLibrary.ImportCb() {
            @Override public void onDone(SoundItem it) {
                postUi(() -> { pd.dismiss(); Toast.makeText(SoundLibraryActivity.this, "已导入「" + it.name + "」，点一下即可启用", Toast.LENGTH_SHORT).show(); refresh(); });
            }
            @Override public void onFail(String why) { postUi(() -> { pd.dismiss(); Toast.makeText(SoundLibraryActivity.this, "导入失败：" + why, Toast.LENGTH_LONG).show(); }); }
        });
    }

    /**
     * The list is refreshed whether the delete succeeded or not.
     */
    private void confirmDelete(SoundItem it) {
        new AlertDialog.Builder(this)
                .setTitle("删除「" + it.name + "」？")
                .setMessage("会从 App 里移除这个文件（你手机上的原文件不受影响）。")
                .setPositiveButton("删除", (d, w) -> { if (SoundLibrary.deleteImported(this, it.id)) Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show(); else Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show(); refresh(); })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Removes only the local copy of a built-in; the item stays listed as not downloaded.
     */
    private void confirmClearCache(SoundItem it) {
        new AlertDialog.Builder(this)
                .setTitle("删除「" + it.name + "」缓存？")
                .setMessage("只是删本地副本，" + it.sizeText() + "。以后想听可以再下载。")
                .setPositiveButton("删除", (d, w) -> { SoundLibrary.deleteCache(this, it.id); Toast.makeText(this, "缓存已删除", Toast.LENGTH_SHORT).show(); refresh(); })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Runs inline when already on the main thread and posts to h otherwise, so callers need not
     * know which thread a callback used.
     */
    private void postUi(Runnable r) { if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else h.post(r); }

    /**
     * Pairs an item with the readiness computed in refresh.
     */
    static class Row { SoundItem item; boolean ready; Row(SoundItem item, boolean r) { this.item = item; this.ready = r; } }

    /**
     * Binds rows to row_sound views and reads the current main and aux from Store on each bind, so
     * notifyDataSetChanged alone is enough to update the markers.
     */
    class SoundAdapter extends BaseAdapter {
        private List<Row> rows = new ArrayList<>();
        /**
         * Replaces the list reference and rebinds.
         */
        void setRows(List<Row> rs) { rows = rs; notifyDataSetChanged(); }
        /**
         * Returns null for out-of-range indexes, such as -1 for the header.
         */
        SoundItem itemAt(int i) { return (i >= 0 && i < rows.size()) ? rows.get(i).item : null; }
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Reuses the recycled view when given one; every label, state and listener below is
            // reset on each bind, so nothing from another row carries over.
            if (convert == null) {
                convert = LayoutInflater.from(SoundLibraryActivity.this).inflate(R.layout.row_sound, parent, false);
            }
            Row row = rows.get(position);
            final SoundItem it = row.item;
            TextView txtName = convert.findViewById(R.id.txtName);
            TextView txtMeta = convert.findViewById(R.id.txtMeta);
            TextView btnAction = convert.findViewById(R.id.btnAction);
            TextView btnAux = convert.findViewById(R.id.btnAux);
            ImageView dot = convert.findViewById(R.id.dotCurrent);

            String curId = Store.getSoundId(SoundLibraryActivity.this);
            boolean current = it.id.equals(curId);
            dot.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
            txtName.setText(it.name + (current ? "（当前）" : ""));
            StringBuilder meta = new StringBuilder();
            meta.append(row.ready ? "已就绪" : (it.isBuiltin() ? "未下载" : "文件缺失"));
            if (it.bytes > 0) meta.append(" · ").append(it.sizeText());
            if (it.isImported()) meta.append(" · 我的音乐");
            txtMeta.setText(meta.toString());

            // 操作键：试听 / 下载 / 停止
            boolean previewing = it.id.equals(previewingId);
            // A not-ready built-in offers download, and a not-ready import shows a disabled,
            // dimmed label. A ready row toggles between preview and stop.
            if (!row.ready) {
                btnAction.setText(it.isBuiltin() ? "下载" : "失效");
                btnAction.setEnabled(it.isBuiltin());
                btnAction.setAlpha(it.isBuiltin() ? 1f : 0.4f);
            } else if (previewing) {
                btnAction.setText("停止"); btnAction.setEnabled(true); btnAction.setAlpha(1f);
            } else {
                btnAction.setText("试听"); btnAction.setEnabled(true); btnAction.setAlpha(1f);
            }
            btnAction.setOnClickListener(v -> onAction(it));

            // 铺底键：[叠加] / [取消]。主音效本身不显示铺底键。
            boolean isAux = it.id.equals(Store.getAuxId(SoundLibraryActivity.this)) && Store.isAuxOn(SoundLibraryActivity.this);
            // The aux button shows only for ready rows that are not the main sound; for the active
            // aux it reads cancel and is highlighted.
            if (row.ready && !current) {
                btnAux.setVisibility(View.VISIBLE);
                btnAux.setText(isAux ? "取消" : "叠加");
                btnAux.setTextColor(isAux ? getResources().getColor(R.color.accent, null) : getResources().getColor(R.color.text_secondary, null));
                btnAux.setAlpha(isAux ? 1f : 0.85f);
                btnAux.setOnClickListener(v -> onAuxClick(it));
            } else {
                btnAux.setVisibility(View.GONE);
            }
            return convert;
        }
    }
}
