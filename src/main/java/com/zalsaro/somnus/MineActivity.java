/*
 * Builds the settings screen, where each row's click opens one feature: update check, permission
 * self-check, fault log, cloud backup of the ledger, or the about dialog. Each row is an included
 * layout with its own txtTitle and txtValue. Titles are set once in onCreate. The value text is
 * refreshed in refresh(), which runs on creation and again on every resume so it reflects changes
 * made elsewhere. Update and CloudBackup report through callbacks, and every callback goes through
 * runOnUiThread before touching views or showing toasts, so the calls work no matter which thread
 * the callback runs on.
 */
package com.zalsaro.somnus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * 我的：检查更新 / 权限自检 / 故障日志 / 账本与云备份 / 关于。
 */
public class MineActivity extends AppCompatActivity {

    /**
     * Cached value labels of the update and cloud rows, written by refresh(); they stay null until
     * onCreate has called setContentView.
     */
    private TextView rowUpdateVal;
    private TextView rowCloudVal;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        ThemeMode.apply(this);
        setContentView(R.layout.activity_mine);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Each row reuses the same child ids, so the lookup must start from the row view; a lookup
        // of R.id.txtValue from the activity would return only the first matching row.
        rowUpdateVal = findViewById(R.id.rowUpdate).findViewById(R.id.txtValue);
        rowCloudVal  = findViewById(R.id.rowCloud).findViewById(R.id.txtValue);

        title(R.id.rowUpdate, "检查更新");
        title(R.id.rowSelfCheck, "权限自检");
        title(R.id.rowLog, "故障日志");
        title(R.id.rowCloud, "账本与云备份");
        title(R.id.rowAbout, "关于盯叮当助眠");

        findViewById(R.id.rowUpdate).setOnClickListener(v -> checkUpdate());
        findViewById(R.id.rowSelfCheck).setOnClickListener(v -> Diag.showSelfCheck(this));
        findViewById(R.id.rowLog).setOnClickListener(v -> Diag.showLogDialog(this));
        findViewById(R.id.rowCloud).setOnClickListener(v -> onCloudBackup());
        findViewById(R.id.rowAbout).setOnClickListener(v -> showAbout());

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Reads the current version/build and whether a cloud space is bound; called from onCreate,
     * onResume and after a successful registration, join or unbind.
     */
    private void refresh() {
        rowUpdateVal.setText("v" + Store.getVer(this) + " · build " + Store.getBuild(this));
        rowCloudVal.setText(CloudBackup.hasSpace(this) ? "已开通" : "未开通");
    }

    /**
     * Sets the title label inside one included row, using the same row-scoped lookup as the value
     * labels.
     */
    private void title(int rowId, String text) {
        TextView t = findViewById(rowId).findViewById(R.id.txtTitle);
        t.setText(text);
    }

    // ---------- 检查更新 ----------
    private void checkUpdate() {
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        // Only onNew offers a dialog; onNone and onFail end in a toast, and failures are also
        // recorded through Diag.err.
        Update.check(this, new Update.CheckCb() {
            @Override public void onNew(Update.Info info) {
                // 回到主线程再弹框；页面已关闭则不弹
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(MineActivity.this)
                        .setTitle("发现新版本 " + info.name)
                        .setMessage(info.notes.isEmpty()
                                ? ("版本号 " + info.code) : info.notes)
                        .setPositiveButton("下载安装", (d, w) -> download(info))
                        .setNegativeButton("以后再说", null)
                        .show();
                });
            }
            @Override public void onNone() {
                runOnUiThread(() -> {
                    // 版本没新 ≠ 一切就绪：顺带提示音效还差多少
                    String msg = "已是最新版本 " + Store.getVer(MineActivity.this);
                    // When the version is current, the toast also counts ready sounds against the
                    // built-in list; with 7 of 10 ready it appends "7/10", and with all ready the
                    // line is left out.
                    int ready = SoundLibrary.readyCount(MineActivity.this);
                    int total = SoundLibrary.builtin(MineActivity.this).size();
                    if (ready < total) {
                        msg += "\n音效 " + ready + "/" + total
                                + " 已就绪，其余可在「音效库」下载";
                    }
                    Toast.makeText(MineActivity.this, msg, Toast.LENGTH_LONG).show();
                });
            }
            @Override public void onFail(String reason) {
                runOnUiThread(() -> {
                    Diag.err("检查更新失败: " + reason);
                    Toast.makeText(MineActivity.this, "检查更新失败：" + reason, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void download(Update.Info info) {
        Toast.makeText(this, "正在下载…", Toast.LENGTH_SHORT).show();
        // Download progress, completion and failure each come back through this callback; only
        // onDone hands the file to ApkInstaller.
        Update.download(this, info, new Update.ProgressCb() {
            @Override public void onProgress(int percent, long done, long total) {
                // Toasts only at multiples of 20, so a 0–100 run shows 20, 40, 60, 80 and 100 and
                // never shows 0.
                if (percent > 0 && percent % 20 == 0) {
                    runOnUiThread(() -> Toast.makeText(MineActivity.this, "下载中 " + percent + "%", Toast.LENGTH_SHORT).show());
                }
            }
            @Override public void onDone(File apk) {
                runOnUiThread(() -> ApkInstaller.install(MineActivity.this, apk));
            }
            @Override public void onFail(String reason) {
                runOnUiThread(() -> Toast.makeText(MineActivity.this, "下载失败：" + reason, Toast.LENGTH_LONG).show());
            }
        });
    }

    // ---------- 云备份 ----------
    private void onCloudBackup() {
        // The binding state is read once here, so the item list and the index switch below both
        // follow the state at the moment the dialog opened.
        boolean has = CloudBackup.hasSpace(this);
        String[] items = has
                ? new String[]{"立即备份到云端", "从云端恢复", "空间码：" + CloudBackup.getCode(this), "解除本机绑定"}
                : new String[]{"申请云端空间", "用空间码恢复"};
        new AlertDialog.Builder(this)
                .setTitle("账本与云备份")
                .setItems(items, (d, w) -> {
                    // Unbound menu: index 0 registers a new space, and any other index joins with
                    // an existing code.
                    if (!has) {
                        if (w == 0) registerSpace(); else joinSpace();
                        return;
                    }
                    switch (w) {
                        case 0: doBackup(); break;
                        case 1: doRestore(); break;
                        case 2: showSpaceCode(); break;
                        // Index 3, the unbind item, drops the local binding through
                        // CloudBackup.clearSpace.
                        default:
                            CloudBackup.clearSpace(MineActivity.this);
                            refresh();
                            Toast.makeText(MineActivity.this, "已解除本机绑定", Toast.LENGTH_SHORT).show();
                            break;
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void registerSpace() {
        Toast.makeText(this, "正在申请空间…", Toast.LENGTH_SHORT).show();
        // On success the new code is shown in a long toast, and refresh() switches the cloud row
        // to the bound text.
        CloudBackup.register(this, new CloudBackup.RegisterCb() {
            @Override public void ok(String code, String secret) {
                runOnUiThread(() -> {
                    Toast.makeText(MineActivity.this, "空间码：" + code + "（请抄下，换设备用它恢复）", Toast.LENGTH_LONG).show();
                    refresh();
                });
            }
            @Override public void fail(String reason) {
                runOnUiThread(() -> {
                    Diag.err("申请空间失败: " + reason);
                    Toast.makeText(MineActivity.this, "申请失败：" + reason, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void joinSpace() {
        final EditText input = new EditText(this);
        input.setHint("8 位空间码");
        new AlertDialog.Builder(this)
                .setTitle("用空间码恢复")
                .setView(input)
                .setPositiveButton("确定", (d, w) -> {
                    String code = input.getText().toString().trim();
                    // A blank or whitespace-only code does nothing, and the dialog still closes
                    // because it is the positive button.
                    if (code.isEmpty()) return;
                    Toast.makeText(this, "正在恢复…", Toast.LENGTH_SHORT).show();
                    CloudBackup.join(this, code, new CloudBackup.RegisterCb() {
                        @Override public void ok(String c, String secret) {
                            runOnUiThread(() -> {
                                Toast.makeText(MineActivity.this, "已绑定，正在取数据…", Toast.LENGTH_SHORT).show();
                                refresh();
                                // Joining only binds the code, so the restore is started right
                                // after to pull the ledger data.
                                doRestore();
                            });
                        }
                        @Override public void fail(String reason) {
                            runOnUiThread(() -> Toast.makeText(MineActivity.this, "失败：" + reason, Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Starts an upload and reports the message or failure reason from CloudBackup in a toast.
     */
    private void doBackup() {
        Toast.makeText(this, "正在备份…", Toast.LENGTH_SHORT).show();
        CloudBackup.save(this, new CloudBackup.Cb() {
            @Override public void ok(String msg) { runOnUiThread(() -> Toast.makeText(MineActivity.this, msg, Toast.LENGTH_LONG).show()); }
            @Override public void fail(String reason) { runOnUiThread(() -> Toast.makeText(MineActivity.this, "备份失败：" + reason, Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * Pulls ledger data from the bound space; the same toast pattern as doBackup, and also used
     * after joinSpace succeeds.
     */
    private void doRestore() {
        Toast.makeText(this, "正在恢复…", Toast.LENGTH_SHORT).show();
        CloudBackup.load(this, new CloudBackup.Cb() {
            @Override public void ok(String msg) { runOnUiThread(() -> Toast.makeText(MineActivity.this, msg, Toast.LENGTH_LONG).show()); }
            @Override public void fail(String reason) { runOnUiThread(() -> Toast.makeText(MineActivity.this, "恢复失败：" + reason, Toast.LENGTH_LONG).show()); }
        });
    }

    private void showSpaceCode() {
        String code = CloudBackup.getCode(this);
        new AlertDialog.Builder(this)
                .setTitle("空间码")
                .setMessage(code + "\n\n换手机时：装好 App → 我的 → 账本与云备份 → 用空间码恢复")
                .setPositiveButton("复制", (d, w) -> {
                    // Clipboard errors are swallowed, so a failed copy shows no toast at all.
                    try {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("zm_space", code));
                        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignore) {}
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    // ---------- 关于 ----------
    private void showAbout() {
        // The version and build are read live from Store; the rest of the text is fixed.
        String msg =
                "盯叮当助眠 " + Store.getVer(this) + " (build " + Store.getBuild(this) + ")\n\n"
              + "· 午睡：20/30/45/60 分钟，锁定浅睡层，准点强唤醒\n"
              + "· 晚安：6–8 小时，深睡维持，末端静默不吵醒\n"
              + "· 10 种离线渲染环境音（响度已做 LUFS 归一化）\n"
              + "· 支持导入手机本地音乐，永久离线可用\n"
              + "· 全程离线，不收集任何数据，仅检查更新时联网\n\n"
              + "© 示例工作室 · 盯叮当系列";
        new AlertDialog.Builder(this)
                .setTitle("关于")
                .setMessage(msg)
                .setPositiveButton("好", null)
                .show();
    }
}
