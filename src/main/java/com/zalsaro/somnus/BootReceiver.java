/*
 * Handles a received broadcast by writing a single log line; any failure inside is caught and
 * logged.
 */
package com.zalsaro.somnus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机广播接收器：设备重启后记录开机日志。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        try {
            Diag.bind(ctx);
            Diag.log("开机广播，恢复唤醒计划");
        } catch (Throwable t) { Diag.err("开机恢复失败: " + t); }
    }
}
