/*
 * Shows the sleep log: a weekly summary taken from SleepLog.report and every stored record as a
 * card, newest first. Each card has five tappable stars that save a wake-up rating back to
 * storage, matched by timestamp, and then rebuild the screen. The cloud button opens a menu whose
 * options depend on whether CloudBackup already holds a space: register or join, or back up,
 * restore or show the code. Network callbacks post their toasts through runOnUiThread, and a
 * successful restore calls refresh so the loaded records appear.
 */
package com.zalsaro.somnus;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.List;

// 睡眠日志 activity
//
// 两个区：
//   - 本周概览（avg / count / best / conclusion 句子）
//   - 历史列表（按时间倒序）+ 醒后感觉修改
public class LogActivity extends AppCompatActivity {
    /**
     * Container for the record cards; refresh empties it and rebuilds every card each time.
     */
    private LinearLayout listRecords;
    private TextView txtWeekSummary;
    private TextView statCount;
    private TextView statAvg;
    private TextView statBest;
    private TextView txtEmpty;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before setContentView, so it takes effect ahead of layout inflation.
        ThemeMode.apply(this);
        Diag.install(this);
        setContentView(R.layout.activity_log);

        listRecords = findViewById(R.id.listRecords);
        txtWeekSummary = findViewById(R.id.txtWeekSummary);
        statCount = findViewById(R.id.statCount);
        statAvg = findViewById(R.id.statAvg);
        statBest = findViewById(R.id.statBest);
        txtEmpty = findViewById(R.id.txtEmpty);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // 云备份入口
        findViewById(R.id.btnCloud).setOnClickListener(v -> onCloud());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than only in onCreate also covers the first display, because
        // onResume follows onCreate. It also shows records changed elsewhere when the user
        // returns.
        refresh();
    }

    private void refresh() {
        SleepLog.WeekReport rep = SleepLog.report(this);
        // The summary and the three stats are filled before the empty check, so they show even
        // when there are no records.
        txtWeekSummary.setText(rep.conclusion);
        statCount.setText(String.valueOf(rep.napCount));
        // A non-positive value shows a dash: avgMin 0 gives "—", while 42 gives "42′".
        statAvg.setText(rep.avgMin > 0 ? rep.avgMin + "′" : "—");
        statBest.setText(rep.bestNapMin > 0 ? rep.bestNapMin + "′" : "—");

        // Without clearing first, every resume or rating tap would append a second copy of each
        // card.
        listRecords.removeAllViews();
        // The comparator compares b with a, which gives descending ts order. Long.compare avoids
        // the overflow that subtracting two long timestamps could cause.
        List<SleepLog.Rec> all = SleepLog.load(this);
        // 最新的在前
        Collections.sort(all, (a, b) -> Long.compare(b.ts, a.ts));

        // With no records the placeholder is shown and the list stays empty after the
        // removeAllViews above.
        if (all.isEmpty()) {
            txtEmpty.setVisibility(View.VISIBLE);
            return;
        }
        txtEmpty.setVisibility(View.GONE);

        for (SleepLog.Rec r : all) listRecords.addView(buildItem(r));
    }

    /**
     * Builds one card: row one holds mode, duration and time, and row two holds the rating stars.
     * Padding and margins are raw pixel values.
     */
    private View buildItem(SleepLog.Rec r) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setBackgroundResource(R.drawable.bg_card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        item.setLayoutParams(lp);
        item.setPadding(36, 30, 36, 30);

        // Row 1: 模式 · 时长 · 时间
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView mode = new TextView(this);
        // Only mode 0 reads as a nap; every other value is labelled as night sleep.
        mode.setText(r.mode == SleepLog.MODE_NAP ? "午睡" : "晚安");
        mode.setTextSize(15f);
        mode.setTextColor(android.graphics.Color.parseColor(ThemeMode.isDark(this) ? "#E3E8EF" : "#1B3A5C"));
        mode.setTypeface(null, android.graphics.Typeface.BOLD);
        row1.addView(mode);

        TextView dur = new TextView(this);
        // Uses the recorded minutes when positive, otherwise the planned ones. For example,
        // realMin 0 and planMin 20 display "  20 分钟".
        int real = r.realMin > 0 ? r.realMin : r.planMin;
        dur.setText("  " + real + " 分钟");
        dur.setTextSize(14f);
        dur.setTextColor(android.graphics.Color.parseColor(ThemeMode.isDark(this) ? "#A9BCD3" : "#5A7391"));
        row1.addView(dur);

        TextView time = new TextView(this);
        time.setText(SleepLog.formatTs(r.ts));
        time.setTextSize(12f);
        time.setTextColor(android.graphics.Color.parseColor("#A0A8B4"));
        // Zero width with weight 1 lets the time take the rest of the row, so END gravity pins it
        // to the right edge.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        time.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        time.setLayoutParams(tlp);
        row1.addView(time);

        item.addView(row1);

        // Row 2: 醒后感觉（5 个星星，点选）
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp2.topMargin = 22;
        row2.setLayoutParams(rlp2);
        TextView lab = new TextView(this);
        lab.setText("醒后感觉");
        lab.setTextSize(12f);
        lab.setTextColor(android.graphics.Color.parseColor("#8A94A3"));
        row2.addView(lab);

        // Only the star equal to the rating is filled, not every star up to it: rating 3 shows
        // ☆☆★☆☆. A rating outside 1 to 5 leaves all five hollow.
        for (int i = 1; i <= 5; i++) {
            TextView s = new TextView(this);
            s.setText(r.rating == i ? "★" : "☆");
            s.setTextSize(22f);
            s.setPadding(18, 0, 0, 0);
            s.setTextColor(android.graphics.Color.parseColor(r.rating == i ? "#E8A33D" : "#C8CFd8"));
            // Captured by the click lambda below, which needs an effectively final copy of i.
            final int stars = i;
            s.setOnClickListener(v -> {
                // Updates the record that is bound to this card in memory.
                r.rating = stars;
                // Reloads the stored list and rewrites every entry with the same ts, so ts serves
                // as the record's identity. If no entry matches, nothing is written to the log.
                List<SleepLog.Rec> all = SleepLog.load(this);
                for (SleepLog.Rec a : all) if (a.ts == r.ts) a.rating = stars;
                SleepLog.save(this, all);
                // Stores the most recent rating separately through Store, besides the log itself.
                Store.setLastRating(this, stars);
                // Rebuilds every card, including this one, so the star display reflects the new
                // rating.
                refresh();
            });
            row2.addView(s);
        }
        item.addView(row2);
        return item;
    }

    // 账本页的云端入口。已申请过空间→问备份/恢复；没申请→问申请/输码恢复。
    private void onCloud() {
        // The menu index `which` is read against whichever array was chosen, so item order must
        // stay in step with the branches below.
        boolean has = CloudBackup.hasSpace(this);
        String[] items = has ? new String[]{"立即备份到云端", "从云端恢复", "空间码：" + CloudBackup.getCode(this)}
                             : new String[]{"申请云端空间", "用空间码恢复"};
        new AlertDialog.Builder(this)
                .setTitle("账本与云备份")
                .setItems(items, (d, which) -> {
                    if (!has) {
                        if (which == 0) registerSpace();   // 申请
                        else joinSpace();                  // 输码恢复/接入
                        return;
                    }
                    if (which == 0) doBackup();           // 立即备份
                    else if (which == 1) doRestore();     // 从云端恢复
                    else showSpaceCode();                 // 三：看见并复制空间码
                })
                .setNegativeButton("关闭", null).show();
    }

    private void registerSpace() {
        Toast.makeText(this, "正在申请空间…", Toast.LENGTH_SHORT).show();
        // The callbacks are not assumed to run on the main thread, so each toast is posted through
        // runOnUiThread.
        CloudBackup.register(this, new CloudBackup.RegisterCb() {
            @Override public void ok(String code, String secret) {
                runOnUiThread(() -> Toast.makeText(LogActivity.this,
                        "空间码：" + code + "\n记下来，换手机要用", Toast.LENGTH_LONG).show());
            }
            @Override public void fail(String reason) {
                runOnUiThread(() -> Toast.makeText(LogActivity.this,
                        "申请失败：" + reason, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void joinSpace() {
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("8 位空间码");
        new AlertDialog.Builder(this)
                .setTitle("用空间码恢复")
                .setView(et)
                .setPositiveButton("确定", (d, w) -> {
                    // Surrounding whitespace is trimmed before the code is sent.
                    String code = et.getText().toString().trim();
                    // Blank input does nothing, and the dialog still closes.
                    if (code.isEmpty()) return;
                    CloudBackup.join(this, code, new CloudBackup.RegisterCb() {
                        @Override public void ok(String c, String m) {
                            runOnUiThread(() -> {
                                Toast.makeText(LogActivity.this, "已绑定，正在取数据…",
                                        Toast.LENGTH_SHORT).show();
                                // Once joined, the space's data is pulled at once; doRestore
                                // refreshes the list when the data arrives.
                                doRestore();
                            });
                        }
                        @Override public void fail(String reason) {
                            runOnUiThread(() -> Toast.makeText(LogActivity.this,
                                    "失败：" + reason, Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton("取消", null).show();
    }

    private void doBackup() {
        Toast.makeText(this, "正在备份…", Toast.LENGTH_SHORT).show();
        CloudBackup.save(this, new CloudBackup.Cb() {
            @Override public void ok(String msg) {
                runOnUiThread(() -> Toast.makeText(LogActivity.this, msg,
                        Toast.LENGTH_LONG).show());
            }
            @Override public void fail(String reason) {
                runOnUiThread(() -> Toast.makeText(LogActivity.this,
                        "备份失败：" + reason, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * The data work belongs to CloudBackup.load; this method only reports the outcome.
     */
    private void doRestore() {
        Toast.makeText(this, "正在恢复…", Toast.LENGTH_SHORT).show();
        CloudBackup.load(this, new CloudBackup.Cb() {
            @Override public void ok(String msg) {
                runOnUiThread(() -> {
                    Toast.makeText(LogActivity.this, msg, Toast.LENGTH_LONG).show();
                    // Runs only on success, after the toast, so the cards show the restored
                    // records.
                    refresh();
                });
            }
            @Override public void fail(String reason) {
                runOnUiThread(() -> Toast.makeText(LogActivity.this,
                        "恢复失败：" + reason, Toast.LENGTH_LONG).show());
            }
        });
    }

    // 显示空间码 + 一键复制
    private void showSpaceCode() {
        // The code is read once, so the value shown and the value copied are the same.
        String code = CloudBackup.getCode(this);
        new AlertDialog.Builder(this)
                .setTitle("空间码")
                .setMessage(code + "\n\n换手机时，在新设备上选「用空间码恢复」，输入这串码即可。")
                .setPositiveButton("复制", (d, w) -> {
                    // Any error while copying is swallowed, so "已复制" appears only when
                    // setPrimaryClip returned normally.
                    try {
                        android.content.ClipboardManager cm =
                                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("zm_space", code));
                        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                })
                .setNegativeButton("关闭", null).show();
    }
}
